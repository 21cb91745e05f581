/*
 * Counts pulses in a stream of 8-bit samples read from a pipe and reports the spacing between
 * successive pulses to a wired impulse point. A pulse counts when the signal, read as signed
 * bytes, stays at or above seuil for dureeBosseMin samples after at least nbBitsHorsBosseMini
 * samples below it. The frame gap since the previous pulse, divided by getReelFrameRate, is passed
 * to ajouteIntervale. The thread ends when arreter is called, the stream ends or a read fails.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class Detecteur2Top extends Thread {
    

    Date  debutCapture;

    int seuil;

    /**
     * Quiet samples needed before a new pulse may count. The counter starts at this value, so the
     * very first bump can qualify at once.
     */
    int nbBitsHorsBosseMini = 500;

    volatile boolean continuer;

    int dureeBosseMin = 1;

    SimpleDateFormat sdf = new SimpleDateFormat("d MMM y HH:mm:ss:SSS",Locale.FRENCH);
    
    VxsImpulsionsFilaire pxs;

    BufferedInputStream pipeIn;
    

    public Detecteur2Top(Date d,BufferedInputStream pipeIn,int seuil,VxsImpulsionsFilaire p) {


        this.pipeIn = pipeIn;
        this.debutCapture = d;
        this.seuil = seuil;
        this.pxs = p;

        // Read from configuration at construction; text that is not an integer throws
        // NumberFormatException here.
        this.dureeBosseMin = Integer.parseInt(GestionnaireConfig.getInstance().getValue("dureeMinBosseAudio"));
        

    }





    /**
     * Takes effect only at the next test of continuer, so a read already blocked on the pipe
     * finishes first.
     */
    void arreter() {

        continuer = false;

    }

    public double getReelFrameRate() {
        
        return 8d;
    
    }

    



    @Override
    public void run() {


        continuer = true;
        
        long nbFrames = 0;
        
        long dernierCoup = 0;        
        
        long nbBitsHorsBosse = nbBitsHorsBosseMini;

         boolean graphIsDone = false;
        
        boolean dessinerDebug = Boolean.parseBoolean(GestionnaireConfig.getInstance().getValue("dessinerGraphiqueDebugAudio"));
        ArrayList<Integer> listeDebug = new ArrayList<Integer>();
        ArrayList<Long> listeTop = new ArrayList<Long>();

        int dureeBosse = 0;

        // Un top est compté quand le signal dépasse le seuil après
        // assez d'échantillons sous le seuil.
        
        int b;
        
        while(continuer) {

           try {
               
            
                while (continuer && (b = pipeIn.read()) != -1) {
                    
                    if(dessinerDebug) {

                        // Collects raw samples for the first 5000 * 8 = 40000 frames, then prints
                        // a notice once.
                        if(nbFrames < 5000 * getReelFrameRate()) {
                            
                            listeDebug.add(b);
                            
                        } else {
                            
                            if(!graphIsDone) {
                                
                                graphIsDone = true;
                                
                                System.out.println(sdf.format(new Date()) + " Je vais ecrire un debug dans " + GestionnaireConfig.getInstance().getValue("pathTempsReel"));
                                
                            }

                        }

                    }
                    
                    
                    // read returns 0..255, and the byte cast maps 128..255 to -128..-1, so a
                    // sample of 200 is compared as -56.
                    if((byte) b  < seuil ) { // échantillons signés sur 8 bits

                        nbBitsHorsBosse ++;
                        dureeBosse = 0;

                    } else {

                        // A rise that comes too soon after a pulse resets the quiet count to 0, so
                        // the full quiet stretch must start again.
                        if(nbBitsHorsBosse >= nbBitsHorsBosseMini) {

                            dureeBosse++;

                            if(dureeBosse >= dureeBosseMin) {

                                // Example: 4000 frames since the last pulse give 4000 / 8 = 500.0.
                                // The first gap is measured from frame 0.
                                double d = ((nbFrames-dernierCoup)/getReelFrameRate());
                                pxs.ajouteIntervale(d);

                                 if(dessinerDebug) {
                                if(!graphIsDone)
                                listeTop.add(nbFrames);

                                 }
                                
                                dernierCoup = nbFrames;
                                // Resetting here stops the rest of the same bump from counting as
                                // another pulse.
                                nbBitsHorsBosse=0;

                            }

                        } else {

                            nbBitsHorsBosse = 0;

                        }

                        
                        
                    }
                    
                    nbFrames++;
                    
                
                }

           } catch (IOException ex) {
               
                ex.printStackTrace();

           }

           continuer = false; // arrêt demandé, flux fini ou cassé : plus rien à lire

                
        }
        
    }

}
