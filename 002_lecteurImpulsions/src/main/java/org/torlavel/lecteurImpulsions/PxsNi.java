package org.torlavel.lecteurImpulsions;

/**
 * Provient d'une entrée d'une carte NI-DAQ.
 * <br>
 */
public class PxsNi extends VxsImpulsionsFilaire implements Comparable<PxsNi>, VxsCarteNi {

    /**
     * Le nom du canal reçu.
     */
    String nomCanal;

    /**
     * Constructeur initialisant le nom du canal physique correspond au flux de
     * données.
     *
     * @param IdPointMes IdPointMes sur lequel appliquer les observers
     * @param pas Le nombre seconde formant une période de mesure
     * @param ratioC Le facteur permettant de passer d'un nombre d'impulsion
     * relevé sur la période de mesure (pas) à un m3 (ou autre unité).
     * @param nomCanal le nom du canal dans le driver.
     */
    public PxsNi(int IdPointMes, int pas, double ratioC, String nomCanal,
            boolean isAffTpsReel) {
        super(IdPointMes, "P", pas, ratioC, isAffTpsReel);
        this.nomCanal = nomCanal;
    }

    /**
     * @return Le nom du canal physique correspond au flux de données.
     */
    public String getNomCanal() {
        return nomCanal;
    }

    /**
     * @return le numero du module (Exemple Dev2)
     */
    @Override
    public int getNumDevice() {
        // Reads the single fourth character, so "Dev2/ctr0" gives 2. A shorter name throws, and a
        // non-digit throws NumberFormatException.
        return Integer.parseInt(nomCanal.substring(3, 4));
    }

    /**
     * Utilise simplement le compareTo du nom du canal pour comparer les deux
     * objets.
     */
    @Override
    public int compareTo(PxsNi o) {
        // Ordering uses only the channel name, so two objects with the same name compare equal.
        return this.nomCanal.compareTo(o.getNomCanal());
    }
}
