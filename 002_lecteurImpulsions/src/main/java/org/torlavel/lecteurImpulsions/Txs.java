package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Samples enter through ajouterT1s and run hands them on in date order. Per-second values become
 * one-minute means, and those become ten-minute means.
 */
public class Txs extends Vxs implements DonneesFormatees, VxsCarteNi {

    // intervalle d'échantillonage en ms
    int interval;
    double totalWh;
    String nomCanal;
    
    // mesures en attente de traitement (date -> valeur)
    TreeMap<Long, Float> temps = new TreeMap<Long, Float>();

    public Txs(int idPointMes, int pas, String nomCanal, boolean isAffTpsReel) {
        super(idPointMes, "T", isAffTpsReel);
        // pas is in seconds: 5 gives 5000 ms.
        this.interval = pas * 1000;
        this.totalWh = 0;
        this.nomCanal = nomCanal;
    }

    @Override
    public int getNumDevice() {
        // The character at index 3 of nomCanal must be a digit: "abc2" gives 2.
        return Integer.parseInt(nomCanal.substring(3, 4));
    }

    @Override
    public String getType() {
        return "Txs";
    }

    @Override
    public boolean getModeDebug() {
        return modeDebug;
    }

    @Override
    public String getInfos() {
        return "Pas d'infos a donner pour l'instant !";
    }

    /**
     * Averages v1s per clock minute and empties it. With keys 60000, 90000, 125000, it adds
     * (60000, mean of two) and then (120000, last value).
     */
    public void creerT1m() {
        long firstD = -1;
        int nbsec = 0;
        float sommeTemp = 0;
        ArrayList<Long> listToErase = new ArrayList<Long>();
        synchronized (this.v1s) {
            for (long horodatage : this.v1s.keySet()) {
                nbsec += 1;
                sommeTemp += v1s.get(horodatage);
                if (firstD < 0) {
                    firstD = horodatage - (horodatage % 60000);
                }

                // la minute se termine à sa dernière seconde reçue (appelé quand la minute suivante commence)
                Long suivante = this.v1s.higherKey(horodatage);
                if (suivante == null || suivante >= firstD + 60000) {
                    if (nbsec >= 1) {
                        addT1m(firstD, sommeTemp / nbsec);
                    }
                    listToErase.add(horodatage);
                    // A negative firstD makes the next key start a new minute.
                    firstD = -horodatage;
                    nbsec = 0;
                    sommeTemp = 0;
                } else {
                    listToErase.add(horodatage);
                }
            }
            // on a fini tout on supprime ce qui a fini
            for (long horodatage : listToErase) {
                v1s.remove(horodatage);
            }
        }
    }

    /**
     * Only keys whose 10-minute slot comes after the last v10m key are used. A slot closes at a
     * key 540000 ms past its start: slot 600000 closes at 1140000. Only that closing key is
     * removed.
     */
    public void creerT10m() {
        long firstD = -1;
        long firstT10m = 0;
        int nbsec = 0;
        float sommeTemp = 0;

        ArrayList<Long> listToErase = new ArrayList<Long>();
        // Sert à savoir où on en est
        if (v10m.size() > 0) {
            firstT10m = v10m.lastKey();
        }
        synchronized (this.v1m) {
            for (long horodatage : this.v1m.keySet()) {
                if (horodatage - (horodatage % 600000) > firstT10m) {
                    nbsec += 1;
                    sommeTemp += v1m.get(horodatage);
                    if (firstD < 0) {
                        firstD = horodatage - (horodatage % 600000);
                    }
                    if (horodatage >= firstD + 540000) { //c'est à dire qu'on passe aux 10 minutes suivantes

                        if (nbsec > 0) {
                            addT10m(firstD, sommeTemp / nbsec);
                            listToErase.add(horodatage);
                        }
                        nbsec = 0;
                        sommeTemp = 0;

                        firstD = -horodatage;
                    }
                }
            }
            for (long horodatage : listToErase) {
                v1m.remove(horodatage);
            }
        }
    }

    /*
     La voilà la synchro de l'enfer !
     */
    public void ajouterT1s(long date, float val) {
        // Filled by the acquisition thread and drained by run. A second value for the same date
        // replaces the first if it has not been taken yet.
        synchronized (temps) {
            temps.put(date, val);
        }
    }
    /*
     Fin Synchro de l'enfer
     */

    @Override
    public void run() {
        Map.Entry<Long, Float> e;
        // One sample is taken every 100 ms, so at most 10 per second.
        while (running) {
            // on traite les mesures en attente une par une, la plus ancienne d'abord
            e = null;
            synchronized (temps) {
                if (!temps.isEmpty()) {
                    e = temps.pollFirstEntry();
                    if (e != null) {
                        this.addT1s(e.getKey(), e.getValue());
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(Txs.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    private void addT1s(long date, float val) {
        // on ne conserve que les dates à la seconde
        date = date - (date % 1000);
        Calendar c = Calendar.getInstance();
        // ce si ne sert qu'à déclencher les minutes !
        synchronized (this.v1s) {
            if (this.v1s.size() > 0) {
                c.setTimeInMillis(this.v1s.lastKey());
                // Minutes are counted within the day, so going past midnight (1439 to 0) does not
                // call creerT1m.
                int lastMin = (c.get(Calendar.MINUTE) + (60 * (c.get(Calendar.HOUR_OF_DAY))));
                c.setTimeInMillis(date);
                int thisMin = (c.get(Calendar.MINUTE) + (60 * (c.get(Calendar.HOUR_OF_DAY))));

                if (thisMin > lastMin) {
                    creerT1m();
                }
            }

            this.v1s.put(date, val);
        }
    }

    /**
     * The inner lock on v1m is reentrant. creerT10m runs before this minute is added, so this
     * value is counted on a later call.
     */
    public void addT1m(long date, float val) {
        synchronized (v1m) {
            creerT10m();
            synchronized (v1m) {
                this.v1m.put(date, val);
            }
            Db.getInstance(Db.TYPE_DATA).insereData("t1m", idPointMes, date, val);
            // dans le cas où on a du retard, on ne garde que 5760 valeurs
            while (this.v1m.size() > 5760) {
                synchronized (v1m) {
                    this.v1m.remove(this.v1m.firstKey());
                }
            }
        }
    }

    public void addT10m(long date, float val) {
        synchronized (v10m) {
            this.v10m.put(date, val);
        }
        // dans le cas où on a du retard, on ne garde que 576 valeurs
        Db.getInstance(Db.TYPE_DATA).insereData("t10m", idPointMes, date, val);
        // 576 ten-minute values also cover 4 days.
        while (this.v10m.size() > 576) {
            synchronized (v10m) {
                this.v10m.remove(this.v10m.firstKey());
            }
        }
    }

    public String getNomCanal() {
        return nomCanal;
    }
}
