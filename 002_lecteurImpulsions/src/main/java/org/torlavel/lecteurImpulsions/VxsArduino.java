package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Date;

/**
 * Classe utilisé pour Arduino
 */
public class VxsArduino extends VxsImpulsionsFilaire implements VxsCarteAcquisitionCOM {
    String typeJob="I";
    
    char typeEntree;
    int numEntree;
    
    long lastTop=0;
    long decallage=0;//ca c'est le truc qui n'a jamais été utilisé
    long timeCallage=0;
    ArrayList<Double> listeDecallage=new ArrayList<>(50);
    
    long lastTopStr=0;// Dernière valeur de compteur reçue de la carte
    public VxsArduino(final int IdPointMes, final String firstLetterDB, final int pas, final double ratioC,final  boolean isAffTpsReel, final char typeEntree, final int numEntree){
        super(IdPointMes, firstLetterDB, pas, ratioC, isAffTpsReel);
        
        this.typeEntree=typeEntree;
        this.numEntree=numEntree;
        
        modeDebug=false;
    }
    @Override
    public String getNomValeur() {
        // e.g. typeEntree 'A' and numEntree 3 give "IA03".
        return  typeJob+typeEntree+String.format("%02d",numEntree);
    }
    /*
    * Chaque retour de la carte correspond à une impulsion :
    * on transmet l'intervalle depuis la réception précédente
    */
    @Override
    public void traiteRetour(final Date dateReception, final String str_top) {
        try{                
                // A non-numeric return is logged and ignored, and lastTop is left unchanged. The
                // next interval then spans both receptions.
                final long valeurTop=Long.valueOf(str_top);
                
                // lastTop 0 marks the first reception, which only sets the start of the periods
                // and adds no interval.
                if (lastTop==0) {
                    lastTop=dateReception.getTime();
                    setDebut(lastTop);
                } else {
                    // Intervals come from reception times, not from the card counter.
                    ajouteIntervale(dateReception.getTime()-lastTop);
                    lastTop = dateReception.getTime();
                }           
                lastTopStr=valeurTop;
        } catch (NumberFormatException ex) {
            System.out.println("Je ne reconnais pas le nombre *"+str_top+"*");
        }
    }
}
