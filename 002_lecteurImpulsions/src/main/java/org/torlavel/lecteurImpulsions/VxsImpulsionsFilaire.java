package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Classe mère de création des X1m à partir des X1s ou des impulsions étalonnées
 */
public class VxsImpulsionsFilaire extends Vxs implements DonneesFormatees {
    /** interval: durée d'une période de calcul (en millisecondes)
	 */
	int	interval;
     
	/** FORMULE : ratioCalcul = ratioC*(3600/pas)
	 */
	double ratioCalcul;
    double curtime;
   
	/** nombre d'impulsions cumulées sur la période en cours
	 */
	double totalWh;
	/** timestamp de début de la période en cours
	 */
	long per_start;	
	/** timestamp de fin de la période en cours
	 */
	long per_end;
	double emptyPeriods;
	double reste;
    static final SimpleDateFormat sdfMilliSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
     
    /**
     * Heure de démarrage, à partir de laquelle les valeurs sont cohérentes
     */
    long heureDemarrage=-1;    
    
	public VxsImpulsionsFilaire(final int idPointMes,final String firstLetterDB,final int pas,final double ratioC, final boolean isafficheTpsReel)
	{
		super(idPointMes,firstLetterDB, isafficheTpsReel);// Constructeur mère
	    this.isAfficheTpsReel=isafficheTpsReel;
		// pas is in seconds, interval in milliseconds.
		interval=pas*1000;
		totalWh = 0.0;
		// e.g. pas 10, ratioC 1: each pulse in a period is worth 360, so 2 pulses give 720.
		ratioCalcul = ratioC * (3600.0 / pas);
    }
    @Override
    public String getType(){
        return firstLetterDb+"xs";
    }   
    @Override
    public String getInfos() {
        return "Pas d'infos a donner.";
    }

    /**
	 * Observateurs à notifier pour mettre à jour l'affichage
	 */
    ArrayList<Observer_P1s> listeDessinateurs_P1s = new ArrayList<>();
    ArrayList<Observer_P1m> listeDessinateurs_P1m = new ArrayList<>();
    
    public void notifyObservers(final Observer_P1s d){       
        d.update(this);
    }
    public void notifyObservers(final Observer_P1m d){       
        d.update(this);
    }
    public void notifyObserversP1s(){       
        for (Observer_P1s d:listeDessinateurs_P1s) notifyObservers(d);
    }
    public void notifyObserversP1m(){       
        for (Observer_P1m d:listeDessinateurs_P1m) notifyObservers(d);
    }
 	
    public void setDebut(final long debut) {
        heureDemarrage=debut;
        this.curtime = debut;
        // Aligns the period on a multiple of interval: debut 12345 with interval 1000 gives 12000
        // to 13000.
        this.per_start = Math.round(curtime-(curtime %interval));
        this.per_end = per_start+interval;
    }
  
    final LinkedList<Double> interval2process=new LinkedList<>();

    /**
     * Called from the reception side; the queue is drained by run().
     */
    public void ajouteIntervale(double inter){ 
        synchronized(interval2process){
            interval2process.addLast(inter);
        }
    }
    
   // Afin de passer en tache de fond la génération des courbes
    @Override
    public void run(){
        System.out.println("Le pdm "+idPointMes+" démarre.");
        while(running){
            synchronized(interval2process){
                // addValue runs while holding the queue lock, so ajouteIntervale waits during
                // processing.
                while (!interval2process.isEmpty()){
                    final double intervActuel = interval2process.removeFirst();
                    addValue(intervActuel);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(VxsImpulsionsFilaire.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("Le pdm "+idPointMes+" s'arrète.");
    }

    /**
     * Traite une impulsion et calcule les P1s des périodes terminées.
     * @param intervActuel intervalle (en millisecondes) depuis l'impulsion précédente
     */       
    protected synchronized void addValue(double intervActuel){
        curtime +=intervActuel;
        final  double datePrescription=  curtime-1200000;// 20 minutes en arrière
        boolean newP1s = false;
		
        if (curtime<per_end) {// On est dans la période
            totalWh += 1.0;
           return;
        }
		
        // A pulse crossing per_end is shared in proportion to time. With the previous pulse at
        // 900, per_end 1000 and curtime 1400, 0.25 goes to the ending period and 0.75 stays.
        reste = (per_end- curtime+intervActuel) / intervActuel;
        totalWh += reste;
        reste =  1-reste;  
		
        float newP= (float)(totalWh*ratioCalcul);
       
        // The first, partial period after start-up is not stored.
        if (per_start>heureDemarrage){ // Car l'on a point de valeur cohérente avant
            addV1s(per_start,newP);
            newP1s = true;
        }
            
            // Whole periods between per_end and the start of the period holding curtime.
            this.emptyPeriods = ((curtime-(curtime%interval))-per_end)/interval; // Nombre de périodes sans impulsion
        
            // Each empty period gets interval/intervActuel pulses, the rate of this long gap,
            // taken from the remainder.
            totalWh = interval/intervActuel;
             
            while(emptyPeriods-->0) {
                reste-=totalWh;
                per_start += interval;
                per_end += interval;
                       
               // Seules les périodes récentes sont insérées
               if (per_start>datePrescription){
                    newP= (float)(totalWh*ratioCalcul);
                    addV1s(per_start,newP);
                    newP1s = true;
               }
            }
            per_start += interval;
            per_end += interval;      
            // The leftover fraction starts the new period's count.
            totalWh = reste;  
        
        if (newP1s) attitudeMajIntervale();// A un moment il faut appeler les dessinateurs !
    }
  
    void attitudeMajIntervale()
    {
      notifyObserversP1s();// Mise à jour des dessinateurs P1s
    }

	/** Ajoute une donnée en 1m (1min) et notifie les observateurs P1m
    */
   @Override 
    public void addV1m(final long date, final float val){
       // P1m observers are notified after every 1m value, including past ones.
       super.addV1m(date, val);
       notifyObserversP1m();
    }
}
