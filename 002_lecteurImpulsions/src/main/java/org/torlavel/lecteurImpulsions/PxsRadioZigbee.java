/*
 * Converts Zigbee frames, each holding a list of coded interval values, into pulse intervals.
 * Until the start time is known, frames that carry data are buffered. The first frame without data
 * then fixes the start by subtracting the buffered frames' summed durations from the last buffered
 * reception time, and replays those frames. After that, frames are processed directly, and a drift
 * beyond 200000 ms resets the start.
 */
package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.LinkedList;

public class PxsRadioZigbee extends VxsImpulsionsFilaire implements VxsRadio {

    long numeroModule;
    /**
     * Gap in ms carried across values, and across frames, until the next real pulse.
     */
    int currentInter = 0;
    double dernierDecallage = 0;
    LinkedList<TrameRadioZigbee> premieresTrames = new LinkedList();

    public PxsRadioZigbee(int IdPointMes, int pas, double ratioC, long numeroModule, boolean isAfficheTpsReel) {
        super(IdPointMes, "P", pas, ratioC, isAfficheTpsReel);
        this.numeroModule = numeroModule;
    }

    public long getNumeroModule() {
        return numeroModule;
    }

    @Override
    public void addTrame(TrameRadio t) {
        // Only TrameRadioZigbee frames are handled, through the overload below.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void processTrame(TrameRadioZigbee t) {
        if (heureDemarrage < 0) {
            setDebut(t.getDateReception().getTime()- t.getDureeTrame());
        }
        ArrayList<Integer> data = t.getValues();
        for (int j : data) {
            // Une valeur au-dela de 250 indique un intervalle de 2500 ms sans impulsion
            if (j > 250) {
                // Example: the values 300, 300, 12 give 2500 + 2500 + 12 * 10 = 5120 ms for a
                // single pulse.
                currentInter += 2500;
            } else {
                addValue(j * 10 + currentInter);
                currentInter = 0;
            }
        }
        notifyObserversP1s();
    }

    public void addTrame(TrameRadioZigbee t) {
        if (heureDemarrage < 0) {
            // Accumulation des trames contenant des data tant que le debut n'est pas fixe
            if(t.possedeData()){
                premieresTrames.add(t);
            // Des qu'une trame arrive sans data on process les trames accumulees
            }else if(!premieresTrames.isEmpty()){
                int duree = 0;
                for (TrameRadioZigbee tzz : premieresTrames) {
                    duree+=tzz.getDureeTrame();
                }
                // Fixer le temps de demarrage
                setDebut(premieresTrames.getLast().getDateReception().getTime()-duree);
                // On process les trames
                for (TrameRadioZigbee tzz : premieresTrames) {
                    processTrame(tzz);
                }
            }
        }else{
            if (t.possedeData()) {
                // Distance between the expected end of this frame (curtime plus the frame
                // duration) and its actual reception time.
                long decallagePrevu = Math.abs(Math.round(curtime)+t.getDureeTrame()-t.getDateReception().getTime());
                if (decallagePrevu > 200000L) {
                    System.out.println(" ***** \n ******** \n Hop hop on recalle \n ******** \n ********* ");
                    // With the start reset, processTrame fixes it again at this frame's reception
                    // time minus its duration.
                    heureDemarrage = -1;
                }
                processTrame(t);
            }
        }
    }

    void attitudeMajIntervale() {
    }
}
