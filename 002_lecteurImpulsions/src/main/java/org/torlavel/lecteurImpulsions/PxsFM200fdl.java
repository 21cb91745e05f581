package org.torlavel.lecteurImpulsions;

import java.util.Date;

/**
 * Débitmètre FM200 dont les impulsions arrivent au fil de l'eau par une carte
 * d'acquisition série.
 */
public class PxsFM200fdl extends VxsImpulsionsFilaire implements VxsCarteAcquisitionCOM {

    long lastTop = 0;
    /**
     * Permet de regler la difference entre soft/com arduino (est-il UTC, ou
     * autre). La valeur est remise a jour si la difference est > 1minutes. Le
     * decallage est calculé comme temps actuel - tempsarduino et ensuite addition.
     */
    long decallage = 0;

    /**
     * Constructeur
     *
     * @param IdPointMes IdPointMes sur lequel appliquer les observers
     * @param pas Le nombre seconde formant une période de mesure
     * @param ratioC Le facteur permettant de passer d'un nombre d'impulsion
     * relevé sur la période de mesure (pas) à un m3 (ou autre unité).
     */
    public PxsFM200fdl(int IdPointMes, int pas, double ratioC, boolean isAffTpsReel) {
        super(IdPointMes, "P", pas, ratioC, isAffTpsReel);
    }

    @Override
    public String getNomValeur() {
        return "FM200 au fil de l'eau ";
    }

    @Override
    public void traiteRetour(Date d, String top) {
        // Non-numeric or empty text throws NumberFormatException.
        long t = Long.parseLong(top);
        traiteRetour (d, t);
    }

    public void traiteRetour(Date d, long t) {
        // The offset is reset when the corrected time is more than 60 s from the receive date. For
        // example, t=5000 received at D gives decallage = D - 5000.
        if ( Math.abs ( d.getTime() - ( decallage + t )) > 60000 ) {
            decallage = d.getTime() - t;
        }
        // lastTop 0 means no pulse yet, so the first pulse only sets the start. Each later pulse
        // adds the gap in ms, including any offset jump in between.
        if (lastTop == 0) {
            lastTop = t + decallage;
            setDebut(lastTop);
        } else {
            ajouteIntervale(t + decallage - lastTop);
            lastTop = t + decallage;
        }
    }
}
