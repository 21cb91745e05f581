/*
 * Runs a manual test: a debug-mode USB port manager forces COM22 onto a DetecteurAmber with an
 * empty radio list, listens for about 60 seconds, then stops listening.
 */
package org.torlavel.lecteurImpulsions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestAmber {

    public static void main(String argv[]) {
        System.out.println("Attention !! Je suis en mode testAmber !!!");
        
        GestionnairePortsUSB gestionnaire = new GestionnairePortsUSB();
        gestionnaire.setModeDebug(true);
        DetecteurAmber d = new DetecteurAmber(gestionnaire, new java.util.ArrayList<VxsImpulsionsRadio>());
        gestionnaire.addPortForce("COM22", d);
        gestionnaire.start();
        int i = 60;
        try {

            // Sixty one-second sleeps; an interrupt ends the wait early, and the manager is still
            // stopped.
            while (i-- > 0) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(TestAmber.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        gestionnaire.arreterEcoute();

    }
}
