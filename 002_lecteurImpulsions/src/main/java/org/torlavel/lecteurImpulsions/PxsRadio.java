/*
 * Turns radio frames that carry a running pulse count into a series of pulse intervals, which are
 * fed to the inherited addValue. addTrame queues frames on a list shared between threads, and run
 * drains that list, passing each frame through processTrame. processTrame compares the frame with
 * the last retained frame and splits the elapsed time over the new pulses. Observers are notified
 * once per drained batch. The constructor replays the last stored frame, so the start time and the
 * reference frame carry over from earlier runs.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mon super gadget : un lecteur limpulsions radio
 */
public class PxsRadio extends VxsImpulsionsFilaire  implements VxsRadio{

    int numeroModule;
    /**
     * Reference frame for computing intervals; it is replaced only by a frame that is still valid
     * after processing.
     */
    TrameRadio lastTrameRetenue;
    /**
     * Most recent frame seen, whether retained or not; only getInfos reads it.
     */
    TrameRadio lastTrameRecue;
    LinkedList<TrameRadio> listeTrame2process = new LinkedList<TrameRadio>();
    /**
     * Milliseconds accumulated over frames whose count did not change, added to the first interval
     * of the next frame that brings pulses.
     */
    long periodeVide = 0;
    /**
     * Mean spacing in ms at or below which a frame is marked invalid and its pulses are dropped.
     */
    final int DUREE_IMPLUSION_MIN = 125;
    
    public PxsRadio(int IdPointMes, int pas, double ratioC, int numeroModule, boolean isAfficheTpsReel) {
        super(IdPointMes, "P", pas, ratioC, isAfficheTpsReel);
        this.numeroModule = numeroModule;
        
        TrameRadio t = Db.getInstance(Db.TYPE_DATA).getLastTrameRadio(IdPointMes, numeroModule);
        if(t != null){
            processTrame(t);            
            // Cleared so getInfos reports nothing until a live frame arrives, even though the
            // stored frame has set the reference.
            lastTrameRecue = null;
        }
    }

    public long getNumeroModule() {
        return numeroModule;
    }
    
    @Override
    void attitudeMajIntervale() {
        // Rien a faire ici
    }

    @Override
    public String getInfos() {
        String infos;
        if(lastTrameRecue != null){
            infos = "Derniere trame " + lastTrameRecue.toString() +
                    "\nRecue il y a "+
                    ((new Date().getTime() - lastTrameRecue.getDateReception().getTime())/1000) +
                    " sec.";
        }else{
            infos= "Pas d'infos a donner !";
        }
        return infos;
    }
    
        
    int divisionEntier(long x, long y){
        // Truncates toward zero, e.g. 1000 / 3 gives 333.
        return (int)(x/y);
    }
    
    public void addTrame(TrameRadio t){
        // Uses the same lock as run, so a frame added from another thread is not lost while the
        // queue is being drained.
        synchronized (listeTrame2process){
            listeTrame2process.addLast(t);    
        }
    }
    
    @Override
    public void run(){
        while(running){
            synchronized (listeTrame2process){
                boolean newData = false;
                while(!listeTrame2process.isEmpty()){
                    processTrame(listeTrame2process.removeFirst());
                    newData = true;
                }
                // One notification per batch rather than one per frame.
                if(newData){
                    notifyObserversP1s();
                }
            }
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(PxsRadio.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    
    public void processTrame(TrameRadio t){
        lastTrameRecue = t;
        // The first frame only fixes the start time, because no interval can be derived from a
        // single count.
        if(lastTrameRetenue == null){
            if(modeDebug) System.out.println("On fixe le début à "+sdfMySQL.format(t.getDateReception()));
            setDebut(t.getDateReception().getTime());
            lastTrameRetenue = t;
        }else{          
            // Si c'est la m^me trame ... on fait rien
            if(t.getTrControl() != lastTrameRetenue.getTrControl()){
                long n=0;
                // Temps ecoule depuis la derniere trame
                long tps = t.getDateReception().getTime() - lastTrameRetenue.getDateReception().getTime();
                // Nombre dimpulsions entre les deux trames
                if(t.getNbImp()>lastTrameRetenue.getNbImp()){
                    n = t.getNbImp() - lastTrameRetenue.getNbImp();
                }else if (t.getNbImp()== lastTrameRetenue.getNbImp()){
                    // TODO Demarrer une temporisation pour envoyer des zeros
                    periodeVide+=tps;
                }else{
                    // A lower count is treated as having wrapped: with a retained count of
                    // 16777210 and a new count of 4, n = 4 - (16777210 - 16777216) = 10.
                    n = t.getNbImp() - (lastTrameRetenue.getNbImp()-16777216);
                }
                
                if(n>0){
                    // Duree moyenne entre deux impulsions
                    double moyenne = (double) tps / n;
                    // Duree minimale entre deux impulsions
                    if(moyenne >DUREE_IMPLUSION_MIN){
                        // Whole part of the spacing; the fractional part, ajout, is spread over
                        // the middle pulses so that the values add up to tps.
                        int dureeImp = divisionEntier(tps, n);
                        double ajout = moyenne - dureeImp;
                        
                        if(modeDebug) System.out.println(n + " tops entre "+sdfMilliSec.format(lastTrameRetenue.getDateReception())+
                                " et "+ sdfMilliSec.format(t.getDateReception())+" => "+tps+"ms => "+moyenne+"ms");
                        
                        long counter = dureeImp;
                        double decallage = ajout;
                        if(n == 1){
                            addValue(tps+periodeVide);
                            periodeVide = 0;
                        }else{
                            // Worked case: tps = 1000 and n = 3 give dureeImp 333 and ajout 0.333,
                            // so the values are 333 (plus periodeVide), then 333 from the loop,
                            // then 1000 - 666 = 334, and the total is exactly tps.
                            addValue(dureeImp+periodeVide);
                            periodeVide = 0;
                            
                            for(int i=1; i<n-1; i++){
                                int p = dureeImp;
                                // Once the carried fraction exceeds one ms, this interval gets one
                                // extra ms and the carry drops by one.
                                if(decallage>1){
                                    p++;
                                    decallage --;
                                }
                                addValue(p);
                                counter+= p;
                                decallage+=ajout;
                            }                        
                            // The last pulse takes the remainder, which absorbs any rounding left
                            // over.
                            addValue(tps-counter);
                        }
                    }else{
                        // Too many pulses for the elapsed time: the frame is not retained, so the
                        // next frame is measured against the older reference.
                        t.setValide(false);
                    }
                }
                if(t.isValide()){
                    lastTrameRetenue = t;
                }
            }
        }
    }
    
    void debug_resetTrame(){
        // Clears the three value series and the reference frame, so the next processed frame sets
        // a new start.
        v1s.clear();
        v10m.clear();
        v1m.clear();
        lastTrameRetenue = null;
    }

}
