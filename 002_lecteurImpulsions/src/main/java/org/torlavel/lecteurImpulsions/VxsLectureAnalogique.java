package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Averages analog readings into 1 s, 1 min and 10 min series and stores them through queued SQL.
 */
public class VxsLectureAnalogique extends Vxs implements DonneesFormatees, VxsCarteAcquisitionCOM {

    int interval;
    /**
     * Keyed by timestamp, so two readings at the same millisecond keep only the later one.
     */
    TreeMap<Long, Float> dernieresValeurs = new TreeMap<Long, Float>(); // Liste pouur stocker les données en attente, puisque liée à la lecture sur le module
    final char typeEntree = 'a';
    int numEntree;
    private String formuleCalculAvecUnX;
    HashMap<String, HashMap<String, String>> formulesEnAttente;

    /**
     * Constructeur du vecteur
     *
     * @param idPointMes Id du point de Mesure servant à l'enregistrement en
     * bases
     * @param pas De l'enregistrement si pas 1 seconde
     * @param isAffTpsReel Indique si on doit effectuer l'affichage temps réel
     * @param firstLetterDb Lettre qui va servir d'identification epour nommer
     * les colonnes dans les tables
     * @param formuleCalculAvecUnX Chaine permetatnt de calculer le résultat
     * final de la mesure
     */
    public VxsLectureAnalogique(int idPointMes, int pas, boolean isAffTpsReel, String firstLetterDb, String formuleCalculAvecUnX) {
        // On appelle le Constructeur de Vxs
        super(idPointMes, firstLetterDb, isAffTpsReel);
        // Interval in milliseconds. For example, pas = 5 gives 5000.
        this.interval = pas * 1000;
        this.formuleCalculAvecUnX = formuleCalculAvecUnX;

        // Initialisation du tabeau
        formulesEnAttente = new HashMap<String, HashMap<String, String>>();
        // stockBD only accepts these three table names. Any other name finds no buffer.
        formulesEnAttente.put(this.firstLetterDb + "1s", new HashMap<String, String>());
        formulesEnAttente.put(this.firstLetterDb + "1m", new HashMap<String, String>());
        formulesEnAttente.put(this.firstLetterDb + "10m", new HashMap<String, String>());
    }

    /**
     * Cette méthode s'utilise permet de fixer le numero de l'entrée
     * analgyqidue concernée
     *
     * @param numEntree
     */
    public void setNumEntree(int numEntree) {
        this.numEntree = numEntree;
    }

    @Override
    public String getNomValeur() {
        // Two-digit input number. For example, 3 gives "La03".
        return "La" + String.format("%02d", numEntree);
    }

    @Override
    public String getInfos() {
        return "Pas d'infos à donner";
    }

    @Override
    public void addV1s(long l, float f) {
        synchronized (v1s) {
            v1s.put(l, f);
        }

        // Si la date est récente, on l'ajoute à la BD
        if (l > (new Date().getTime() - 1000 * tailleFenetreP1s)) {
            String sql = "REPLACE INTO " + getFirstLetterDb() + "1s (IdPointMes,DateTime," + getFirstLetterDb() + ") "
                    + " VALUES ( " + idPointMes + " , '" + sdfMySQL.format(new Date(l)) + "'," + getFormuleInstanciee(f) + ")";
            Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);
        }

        // Ultal, on regarde si on a bouclé une minute en plus
        synchronized (v1s) {
            // The minute of l is compared with that of the previous stored sample. A change of
            // minute closes the 1 min average, and a change of tens digit also closes the 10 min
            // average.
            if (v1s.size() > 1) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(l);
                int currentMinute = cal.get(Calendar.MINUTE);

                cal.setTimeInMillis(v1s.lowerKey(l));
                int lastMinute = cal.get(Calendar.MINUTE);

                // On détermine s'il faut qu'on ajout des valeurs
                if (lastMinute != currentMinute) {
                    creerV1m();
                }

                if (lastMinute / 10 != currentMinute / 10) {
                    creerV10m();
                }
            }
        }
    }

    public void creerV1m() {
        long firstD = -1;
        int nbsec = 0;
        float sommeTemp = 0;
        ArrayList<Long> listToErase = new ArrayList<Long>();
        synchronized (v1s) {
            // la minute de la dernière valeur n'est pas finie : elle reste pour plus tard
            for (long horodate : v1s.headMap(v1s.lastKey() - v1s.lastKey() % 60000).keySet()) {
                nbsec++;
                sommeTemp += v1s.get(horodate);
                if (firstD < 0) {
                    firstD = horodate - horodate % 60000;
                }
                // The next key in time lies in a later minute, so this sample closes its minute.
                if (v1s.higherKey(horodate) >= firstD + 60000) { // dernière valeur de sa minute
                    if (nbsec >= 1) {
                        addV1m(firstD, sommeTemp / nbsec);
                        listToErase.add(horodate); // ajout de l'incide à la liste à effacer
                    }
                    // A negative value marks the start as unset, so the next sample sets the start
                    // of its own minute.
                    firstD = -horodate; // initialisation du premier de la prochaine minute à venir
                    nbsec = 0;
                    sommeTemp = 0;
                } else {
                    // Samples of closed minutes are all removed once averaged.
                    listToErase.add(horodate); // ajout de l'incide à la liste à effacer
                }
            }
            for (long horodate : listToErase) {
                v1s.remove(horodate);
            }
        }
    }

    public void creerV10m() {
        long firstD = -1;
        long firstT10m = 0;
        int nbsec = 0;
        float sommeTemp = 0;
        ArrayList<Long> listToErase = new ArrayList<Long>();
        if (v10m.size() > 0) {
            firstT10m = v10m.lastKey();
        }
        synchronized (v1m) {
            for (long horodate : v1m.keySet()) {
                // Only 10 min buckets that start after the last v10m key are considered.
                if (horodate - horodate % 600000 > firstT10m) {
                    nbsec++;
                    sommeTemp += v1m.get(horodate);
                    if (firstD < 0) {
                        firstD = horodate - horodate % 600000;
                    }
                    // The minute at offset 9 (540000 ms) closes the bucket. For a bucket at 10:00,
                    // the 10:09 value triggers the average.
                    if (horodate >= firstD + 540000) {
                        if (nbsec > 0) {
                            addV10m(firstD, sommeTemp / nbsec);
                            listToErase.add(horodate); // ajout de l'incide à la liste à effacer
                        }
                        firstD = -horodate; // initialisation du premier de la prochaine minute à venir
                        nbsec = 0;
                        sommeTemp = 0;
                    } else {
                        listToErase.add(horodate); // ajout de l'incide à la liste à effacer
                    }
                }
            }
            for (long horodate : listToErase) {
                v1m.remove(horodate);
            }
        }
    }

    @Override
    void stockBD(String tableName, long date, float val, boolean now) {
        String sql = "";
        String datetime = sdfMySQL.format(new Date(date));
        // Keyed by formatted datetime, so a repeated timestamp replaces the pending value.
        formulesEnAttente.get(tableName).put(datetime, getFormuleInstanciee(val));
        HashMap<String, String> t = formulesEnAttente.get(tableName);
        // The buffer is flushed when now is set or when it holds more than 100 rows, as one
        // multi-row REPLACE.
        if (now || t.size() > 100) {

            sql = "REPLACE INTO " + tableName + " (IdPointMes,DateTime," + getFirstLetterDb() + ") ";
            sql += " VALUES ";
            for (String s : t.keySet()) {
                sql += " ( " + idPointMes + " , '" + s + "'," + t.get(s) + "),";
            }
            t.clear();
            // Drops the trailing comma left by the loop.
            sql = sql.trim().substring(0, sql.length() - 1);
            Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);
        }
    }

    String getFormuleInstanciee(float x) {
        // Each x in the formula is replaced by the value, so the result is an SQL expression, not
        // a number.
        return formuleCalculAvecUnX.replaceAll("[X|x]", Float.toString(x));
    }

    @Override
    public void run() {
        System.out.println("Le pdm " + idPointMes + " démarre.");
        while (running) {
            Map.Entry<Long, Float> e = null;
            // On va stocker les valeures dans les vecteurs prédéfinis  
            synchronized (dernieresValeurs) {
                // TreeMap polling handles readings in timestamp order. traiteRetour waits while
                // the batch runs.
                while (!dernieresValeurs.isEmpty()) {
                    e = dernieresValeurs.pollFirstEntry();
                    if (e != null) {
                        addV1s(e.getKey(), e.getValue());
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(VxsLectureAnalogique.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("Le pdm " + idPointMes + " s'arrète.");
    }

    /**
     * Méthode recevant la valeur lue sur l'entrée analogique.
     *
     * @param date
     * @param value2parse
     */
    @Override
    public void traiteRetour(Date date, String value2parse) {
        // Text that is not a number throws NumberFormatException before anything is queued.
        float value = Float.parseFloat(value2parse);
        synchronized (dernieresValeurs) {
            dernieresValeurs.put(date.getTime(), value);
        }
    }

    @Override
    public String getType() {
        return firstLetterDb + "";
    }
}
