package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transmetteur dont les échantillons sont regroupés par seconde, puis par minute et par période de 10 minutes.
 */
public class TransmitterModule extends MeterSeries implements StatusSource, Measurement
{

    int periodMs;
    double lastValue;


    String label = null;
    TreeMap pendingSamples = new TreeMap();

    /**
     * Constructeur d'un transmetteur.
     *
     * @param pointId  identifiant du point de mesure
     * @param period   période en secondes
     * @param settings chaine de parametrage de l'emetteur
     * @param fullHistory garde l'historique en mémoire pour l'affichage
     */
    public TransmitterModule(int pointId, int period, String settings, boolean fullHistory)
    {
        super(pointId, "T", fullHistory);
        // Stored in milliseconds; the constructor takes seconds.
        this.periodMs = period * 1000;
        this.lastValue = 0;
        this.label = settings;
    }

    public int getDeviceNumber()
    {
        // Reads the single digit at index 3 of the settings string. A shorter label or a non-digit
        // there throws.
        return Integer.parseInt(label.substring(3, 4));
    }

    public String getType()
    {
        return "Txs";
    }

    @Override
    public boolean isDebug()
    {
        return (debug);
    }

    /**
     * Ce type de capteur n'a pas d'info particulière. En tout cas pour l'instant ...
     */
    public String getInfo()
    {
        return "Pas d'infos a donner pour l'instant !";
    }

    /**
     * Averages per-second samples by minute (ts - ts % 60000) and passes each average to
     * storeMinuteValue. Every key visited ends up in values, so the pass removes all samples it
     * read. Called from recordSecondSample with samples already locked.
     */
    public void aggregateSeconds()
    {
        long groupStart = -1;
        int count = 0;
        float total = 0;
        ArrayList values = new ArrayList();

        synchronized (samples)
        {
            Iterator it = samples.keySet().iterator();
            while (it.hasNext())
            {
                long ts = ((Long) it.next()).longValue();
                count++;
                total += (Float) samples.get(ts);

                if (groupStart < 0)
                    groupStart = ts - (ts % 60000);

                // la minute se termine à sa dernière seconde reçue (appelé quand la minute suivante commence)
                Long next = samples.higherKey(ts);
                // A minute closes when there is no later key or the next key lies in a later
                // minute. For a group starting at 120000, keys up to 179000 are averaged together.
                if (next == null || next >= groupStart + 60000)
                {
                    // On calcule au plus le nombre moyen
                    if (count >= 1)
                    {
                        storeMinuteValue(groupStart, total / count);
                        values.add(ts);
                    }
                    // A negative start marks the group as closed, so the next key starts a new
                    // group.
                    groupStart = -ts;
                    count = 0;
                    total = 0;
                }
                else
                {
                    values.add(ts);
                }
            }

            Iterator it2 = values.iterator();
            while (it2.hasNext())
            {
                long key = ((Long) it2.next()).longValue();
                samples.remove(key);
            }
        }
    }

    /**
     * @brief Permet de passer des valeurs par minute aux valeurs par période de 10 minutes
     */
    public void aggregateMinutes()
    {
        // Averages minute values into 10-minute buckets (ts - ts % 600000) and stores each through
        // storeTenMinuteValue.
        long groupStart = -1;
        long lastTS = 0;
        int count = 0;
        float total = 0;

        ArrayList values = new ArrayList();

        if (tenMinuteValues.size() > 0)
        {
            lastTS = ((Long) tenMinuteValues.lastKey()).longValue();
        }

        synchronized (minuteValues)
        {
            Iterator it = minuteValues.keySet().iterator();
            while (it.hasNext())
            {
                long ts = ((Long) it.next()).longValue();
                // Pour ne pas doubler une valeur déjà traintée !                
                if (ts - (ts % 600000) > lastTS)
                {
                    count++;
                    total += (Float) minuteValues.get(ts);

                    if (groupStart < 0)
                        groupStart = ts - (ts % 600000);

                    // A bucket closes on its first value at or past minute 9. Bucket 600000 closes
                    // on a value at 1140000 or later.
                    if (ts >= (groupStart + (540000)))
                    {
                        // On calcule au plus le nombre moyen
                        if (count > 0)
                        {
                            storeTenMinuteValue(groupStart, total / count);
                            // Only the key that closed the bucket is removed. Earlier minutes stay
                            // until the size cap in storeMinuteValue drops them.
                            values.add(ts);
                        }
                        groupStart = -ts;
                        count = 0;
                        total = 0;
                    }
                }
            }


            // On a conservé les valeurs effacables
            Iterator it2 = values.iterator();
            while (it2.hasNext())
            {
                long key = ((Long) it2.next()).longValue();
                minuteValues.remove(key);
            }
        }

    }

    /**
     * Only queues the sample; run() moves it into samples. A second sample with the same timestamp
     * replaces the first.
     */
    public void addSample(long timestamp, float value)
    {
        synchronized (pendingSamples)
        {
            pendingSamples.put(timestamp, value);
        }
    }

    /** Lancé dans un thread il prend les valeurs insérées dans pendingSamples, les arrondit à la seconde
     * et les stocke dans la liste samples.
     */
    public void run()
    {
        while (this.running)
        {
            Map.Entry mapEntry = null;

            synchronized (pendingSamples)
            {
                if (!pendingSamples.isEmpty())
                {
                    mapEntry = (Map.Entry) pendingSamples.pollFirstEntry();
                    if (mapEntry != null)
                    {
                        recordSecondSample(((Long) mapEntry.getKey()).longValue(), ((Float) mapEntry.getValue()).floatValue());
                    }
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(TransmitterModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void recordSecondSample(long timestamp, float value)
    {
        // Truncated to the second: 12345 ms becomes 12000.
        long secondTimestamp = timestamp - (timestamp % 1000);
        Calendar c = Calendar.getInstance();
        synchronized (samples)
        {
            // On controle le changement de minute d'horodatage
            if (samples.size() > 0)
            {
                c.setTimeInMillis(((Long) samples.lastKey()).longValue());

                // Minute of the day in the default time zone, 0 to 1439. At midnight it goes down,
                // so the last minute before midnight is aggregated only at the next minute change.
                int lastMinute = c.get(Calendar.MINUTE) + (60 * c.get(Calendar.HOUR_OF_DAY));
                c.setTimeInMillis(secondTimestamp);
                int currentMinute = c.get(Calendar.MINUTE) + (60 * c.get(Calendar.HOUR_OF_DAY));

                // Aggregation runs before the new sample is put, so the first second of the new
                // minute is not averaged into the previous minute.
                if (currentMinute > lastMinute)
                {
                    aggregateSeconds();
                }
            }
            samples.put(secondTimestamp, value);
        }
    }

    /**
     * Folds earlier minutes into 10-minute values before adding this one. It then writes the value
     * to t1m and keeps at most 5760 entries (96 × 60), dropping the oldest. The nested locks take
     * the same monitor again, which Java allows.
     */
    public void storeMinuteValue(long timestamp, float value)
    {
        synchronized (minuteValues)
        {
            // On fusionne d'abord les valeurs par minute en valeurs par 10 minutes
            aggregateMinutes();

            synchronized (minuteValues)
            {
                minuteValues.put(timestamp, value);
            }

            DatabaseManager.getInstance(DatabaseManager.dataKey).insertValue("t1m", this.pointId, timestamp, value);

            // On nettoie la liste des minuteValeurs si besoin selon le nombre d'elements (soit 96 heures).
            while (minuteValues.size() > 96 * 60)
            {
                synchronized (minuteValues)
                {
                    minuteValues.remove(minuteValues.firstKey());
                }
            }
        }
    }

    /**
     * Adds one 10-minute average and writes it to t10m. The map is trimmed to 576 entries (96 ×
     * 6), oldest keys first.
     */
    public void storeTenMinuteValue(long timestamp, float value)
    {
        synchronized (tenMinuteValues)
        {
            tenMinuteValues.put(timestamp, value);
        }

        DatabaseManager.getInstance(DatabaseManager.dataKey).insertValue("t10m", this.pointId, timestamp, value);

        // On nettoie la liste des valeurs par 10 minutes si besoin selon le nombre d'elements (soit 96 heures).
        while (tenMinuteValues.size() > 96 * 6)
        {
            synchronized (tenMinuteValues)
            {
                tenMinuteValues.remove(tenMinuteValues.firstKey());
            }
        }
    }


    public String getLabel()
    {
        return label;
    }
}
