package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
* <p>Cette classe contient les méthodes nécessaires au traitement de signal
* pour créer les courbes de puissances ou débit moyennés dans l'espace P1m
* à partir des valeurs issues d'un capteur impulsionnel (cityTouch, radio, filaire)
* ou dans l'espace Vs ( Valeurs moyennées sur la période du capteur, sans taux
* de présence), pour venir les cumuler jusqu'à l'espace P1m.</p>

* <p>Elle calcule les P1s, même s'il n'y a pas beaucoup d'impulsions et isAfficheTpsReel est à true</p>
*   ATTENTION : Ne fonctionne que si le TauxDePresenceCalcul = intervale de courbe de charges   !!!! 
*/
public abstract class Vxs implements Runnable,DonneesFormatees {
    /** Identifiant du PDM associé (table histoPdm, colonne IdPointMes)
     */
    int	idPointMes;
	
    /** Période des P1s à garder (2 heures par défaut)
     */
    int tailleFenetreP1s = 2 * 60 * 60;

    /**
     * Tableau utilisé pour les calculs
     */ 
    TreeMap<Long, Float> v1s = new TreeMap<>();
	
    /** Indique le nombre de valeurs pour le limiter à la premiere valeur
    */
    int limiteLigneCSV = 100*1000;
	
    /**
     * Keyed by epoch milliseconds and loaded from the database in the constructor.
     */
    TreeMap<Long, Float> v1m;
    TreeMap<Long, Float> v10m;

    /** Contient les requêtes d'insert SQL en attente.<br/>
     * Clef =&gt; String du nom de la table destination<br/>
     * Elément =&gt; HashMap des valeurs à insérer.<br/>
     * Les clefs de l'élément sont les horodates formatées (String), les éléments
     * sont les flottants à insérer.<br/>
     * Contient les requetes non traitées, lorsque la connexion est occupée
     */
    HashMap<String,HashMap<String,Float>> requeteSqlEnAttente;
    int limitValPost=10;
final SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
final   SimpleDateFormat sdfCSV = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

    int top=0;
    boolean isAfficheTpsReel=false;
    
	/** Permet d'arrêter toutes les branles dans le manche quand c'est fini
     */
    boolean running=true;
    
     /**
     * Flag qui permet d'afficher des messages de debug ou non.
     */
    protected boolean modeDebug=false;
    
    /**
     * Constructeur.
     * @param idp code du pdm dans la base de données
     * @param firstLetterDB Préfixe utilisé par les tables et colonnes de la mesure
     * @param isafficheTpsReel indique si l'historique est gardé en mémoire pour l'affichage
     */
    public Vxs(int idp,String firstLetterDB, boolean isafficheTpsReel)
    {
        afficheDebug("On créer un "+firstLetterDB+"Xs pour le pdm "+idp);
        isAfficheTpsReel=isafficheTpsReel;
        idPointMes=idp;
	firstLetterDb=firstLetterDB;
       
        // One pending map per table, under the exact names that stockBD receives. Any other table
        // name finds no map.
        requeteSqlEnAttente=new HashMap<>();
        requeteSqlEnAttente.put(firstLetterDb+"1s", new HashMap<String,Float>());
        requeteSqlEnAttente.put(firstLetterDb+"1m", new HashMap<String,Float>());
        requeteSqlEnAttente.put(firstLetterDb+"10m", new HashMap<String,Float>());
        
         // Without real-time display, only a few recent values are loaded to resume the averages.
         // With it, 4 days are loaded.
         int limitP1m=20, limitP10m=2;
        if(isafficheTpsReel) 
        {
         limitP10m=576; // 4 jours de valeurs 10m
         limitP1m=5760; // 4 jours de valeurs 1m
        }
        
        v1m = Db.getInstance(Db.TYPE_DATA).getVxm(getFirstLetterDb()+"1m", getFirstLetterDb(), idPointMes, limitP1m);
        // After loading, if the last 10m value lags the last 1m value by more than 50000 ms, the
        // 10m values are rebuilt from that key. If there are none, they are rebuilt from epoch 0.
        v10m = Db.getInstance(Db.TYPE_DATA).getVxm(getFirstLetterDb()+"10m", getFirstLetterDb(), idPointMes, limitP10m);
        // Recalcule les P10m manquants à partir des P1m
       
        if(v10m.isEmpty() && !v1m.isEmpty())  correctionBugInsertionP10m(0);
        else if (!v1m.isEmpty() && !v10m.isEmpty() && v10m.lastKey()<v1m.lastKey()-50000) correctionBugInsertionP10m(v10m.lastKey());
          
    }

    void afficheDebug(final String s)
    {
        if (modeDebug){
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            System.err.println(sdf.format(new Date())+" "+s);
        }
    }

    /*
    * Met en attente une requête qui reconstruit les moyennes 10m
    * à partir des valeurs 1m postérieures à debut
    */
    void correctionBugInsertionP10m(final long debut){
        // IGNORE keeps existing 10m rows. The first 15 characters cut the minute to its tens
        // digit, so 12:37:00 is grouped and written as 12:30:00.
        String sql = "Insert IGNORE INTO "+getFirstLetterDb()+"10m "+
                        " SELECT IdPointMes , concat( SUBSTRING(DateTime,1,15) , '0:00' ) , round(AVG("+getFirstLetterDb()+")) " + 
                        " FROM "+getFirstLetterDb()+"1m "+
                        " WHERE IdPointMes = " + idPointMes +
                        " AND DateTime >= '"+sdfMySQL.format(new Date(debut))+"' "+
                        " GROUP BY SUBSTRING(DateTime,1,15)";
                  
        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);
    }
    public void arreter(){
        running=false;
    }
    /**
     * Renvoie l'idPointMes associé dans la base de données
     * @return l'id
     */
    @Override
    public final int getIdPointMes() {
        return idPointMes;
    }
 
    /**
    * Préfixe utilisé pour indiquer les caractéristiques de la mesure, 
    * par exemple "W" pour une mesure en W, "M3" pour une mesure en m3... 
    */
   protected String firstLetterDb;
   
   public String getFirstLetterDb() {
       return firstLetterDb;
   }

    /**
    * Définit la période des P1s pour les calculs, en secondes <br/>
    * (par défaut une fenêtre de 2 heures, soit 7200)
    * @param tailleFenetreP1s
    */
    public void setTailleFenetreP1s(int tailleFenetreP1s) {
        this.tailleFenetreP1s = tailleFenetreP1s;
    }
  
	 /*
    * Ajoute une donnée en 10m (10min)
    * Si la donnée existe déjà, elle est remplacée
    * @param date Horodate
    * @param val Valeur de la donnée
    */
    public void addV10m(final long date, final float val){
       if(isAfficheTpsReel) { 
           // Without real-time display, only the newest 10m value is kept in memory.
           while (v10m.size()>575) synchronized(v10m) {v10m.remove(v10m.firstKey());} // On garde au plus 576 valeurs avec la nouvelle
       }else{
           synchronized(v10m) {v10m.clear();}
       }
       // Values less than one hour old are written at once; older ones wait for a batch.
       synchronized(v10m) {v10m.put(date, val);}     
        // Insert dans la table de données 10min
        stockBD(getFirstLetterDb()+"10m", date, val, date >= (new Date().getTime() - 3600*1000));
  
    }
    
    /*
    * Ajoute une donnée en 1m (1min)
    * Si la donnée P1m existe déjà, elle est remplacée
    * Calcule les P10m accessoirement
    * @param date Horodate
    * @param val Valeur de la donnée
    */
    public void addV1m(final long date, final float val){
       // 1m values from the last 10 minutes are written at once.
       final boolean now = (date > (new Date().getTime() - 600000));
        
        synchronized(v1m){v1m.put(date, val);}
       
        stockBD(getFirstLetterDb()+"1m", date, val, now);
       
        // Start of the next 10m period to compute. If there is no 10m value yet, it is the period
        // before the one holding the first 1m key, e.g. first key 12:37:00 gives 12:20:00.
        long lastV10m;
        if (v10m.size()>0){
            lastV10m=v10m.lastKey();
            lastV10m+=600000;   
        }else{
            // v1m is never empty here, because date was just put into it.
            lastV10m=v1m.firstKey();
            lastV10m=lastV10m-lastV10m%600000-600000; //La première période de 10 minutes calculée, pour démarrer	
        }
                
        // A period is computed once the value for its last minute arrives: the 12:30 period closes
        // when date reaches 12:39:00.
        while (date>=lastV10m+600000-60000){
            float somme=0;
            int nbVal=0;           
            // Only keys on exact minutes are read. The average covers the minutes present, and a
            // period with none is skipped but still passed.
            for (long v=lastV10m;v<lastV10m+600000;v+=60000){
                if (v1m.containsKey(v)){
                    somme +=v1m.get(v);
                    nbVal++;
                }
            }
            if (nbVal>0){
                final float w_p10m=somme / nbVal;
                addV10m(lastV10m, w_p10m);
            }
            lastV10m+=600000;
            if(isAfficheTpsReel) {
               while (v1m.size()>5760) synchronized(v1m) {v1m.remove(v1m.firstKey());} 
            }else{
               // Without real-time display, 1m values before the next period are dropped. The
               // catch covers firstKey on an emptied map.
               try{synchronized(v1m) {while(v1m.firstKey()<lastV10m) v1m.remove(v1m.firstKey());}  // Permet de recalculer les moyennes 10m
               }catch(NoSuchElementException ne){  }
            }
        }
    }
	
    /*
    * Ajoute une donnée en 1s (1s)
    * Si la donnée existe déjà, elle est remplacée
    * @param date Horodate
    * @param val Valeur de la donnée    
    */
    public void addV1s(final long date, final float val){
        // Une valeur en pile par minute
        if (date%60000==0){
            // At 12:01:00 this averages the 1s values from 12:00:00 to 12:00:59 and stores them
            // under 12:00:00. The value for date itself is added only afterwards.
            final long d_p1m=date-60000;// La date du P1m envoyé (juste d'une minute en arrière)
            int nbVal=0;
            float somme=0;
            synchronized(v1s) {
                final Iterator<Long> it= v1s.descendingKeySet().iterator();
                long current;
                while(it.hasNext() && (current=it.next())>=d_p1m ){
                       somme +=v1s.get(current);
                       nbVal++;
                }
            }
            if (nbVal>0){// On ne divise pas par zéro
		     final float puiss=somme / nbVal;
            
            // Ajouter la donnée en 1M (avec recalcul des 10m)
            addV1m(d_p1m, puiss);
            }
                // Supprimer les plus anciennes données
           if(isAfficheTpsReel) synchronized(v1s) {while (v1s.size()>tailleFenetreP1s){v1s.remove(v1s.firstKey());}}
           else                 synchronized(v1s) {v1s.clear();} // On vide les antérieurs
        }
        // et l'ajouter à la pile
        synchronized(v1s){      
        v1s.put(date, val);         
        // 1s values are written only while within tailleFenetreP1s seconds of now, 7200 by
        // default.
        final boolean now1s = (date > (new Date().getTime() - (tailleFenetreP1s  * 1000)));
        if(now1s)  {          
           // Insert dans la table de données 1s
           final String sql ="REPLACE INTO "+getFirstLetterDb()+"1s (IdPointMes,DateTime,"+getFirstLetterDb()+") "
	           + " VALUES ("+idPointMes
			   +",'"+sdfMySQL.format(new Date(date))+"',"+val+")";
           afficheDebug("V1s("+sdfMySQL.format(new Date(date))+") = "+val);
           afficheDebug("Je veux qu'on execute "+sql);
           Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);
        }
      }
    }
    public void setModeDebug(boolean modeDebug) {
        this.modeDebug = modeDebug;
    }

    public boolean getModeDebug() {
        return  this.modeDebug;
    }
    
    /**
    * Réalise l'insertion propre dans la base de données des P1m<br/>
    * Les données sont stockées par paquet de 100, dans la requête d'insert on
    * fait un "REPLACE" afin d'écraser les valeurs existantes
    * @param tableName Nom de la table destination (par exemple, "em1m")
    * @param date Horodate
    * @param val Valeur de la donnée
    * @param now Indique si on doit faire l'insertion sans attendre
    */
    void stockBD(final String tableName,final long date, final float val, final boolean now){
            final String datetime = sdfMySQL.format(new Date(date));
      
        // A pending value for the same datetime is replaced.
        requeteSqlEnAttente.get(tableName).put(datetime, val);

        final HashMap<String,Float> t = requeteSqlEnAttente.get(tableName);

        final StringBuilder sql=new StringBuilder();
        // A batch is flushed when now is true or when it reaches 101 values.
        if ((now || t.size()>100) && !t.isEmpty()){ // On ne lance pas une requete à vide 
        sql.append("REPLACE INTO ").append(tableName)
		   .append(" (IdPointMes,DateTime,").append(getFirstLetterDb()).append(") ")
		   .append(" VALUES ");

       for (String s:t.keySet()){
           sql.append("(")
			   .append(idPointMes)
			   .append(",'")
			   .append(s)
			   .append("',")
			   .append(t.get(s))
			   .append("),");
       }
       // The map is emptied before the query is queued, so each value is sent once.
       t.clear();    

       Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql.substring(0,sql.length()-1));// Sans la dernière virgule
       }
    }
    
}
