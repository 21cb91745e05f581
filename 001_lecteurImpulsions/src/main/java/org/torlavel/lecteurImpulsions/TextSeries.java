/*
 * Records text readings of a measurement point, each parsed as a float, as per-second rows whose
 * stored value is built from a template, then averages them into minutes and ten-minute slots.
 * addReading queues readings by time in pendingWrites, and the run thread drains them in time
 * order every 100 ms into addSecondValue. addSecondValue stores the sample, queues its 1s row if
 * it is recent, and triggers aggregation when the new sample starts a new minute or ten-minute
 * slot. The overridden flushRows batches minute and ten-minute rows per table as formatted
 * strings.
 */
package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextSeries extends MeterSeries implements ReadingSink,Measurement
{

    int periodMs;
    TreeMap<Long, Float> pendingWrites = new TreeMap<Long, Float>();
    final char marker = 'a';
    int index;
    private String template;
    /**
     * Pending rows per table, with values already run through formatValue; used instead of the
     * inherited pendingRows.
     */
    HashMap<String, HashMap<String, String>> pendingFormulaRows;

    public TextSeries(int pPointId, int pPeriodSeconds, boolean fullHistory, String pSeriesName, String template)
    {
        super(pPointId, pSeriesName, fullHistory);
        periodMs = pPeriodSeconds * 1000;
        this.template = template;
        pendingFormulaRows = new HashMap<String, HashMap<String, String>>();
        pendingFormulaRows.put(seriesName + "1s", new HashMap<String, String>());
        pendingFormulaRows.put(seriesName + "1m", new HashMap<String, String>());
        pendingFormulaRows.put(seriesName + "10m", new HashMap<String, String>());

    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public String getLabel()
    {
        // An index of 3 gives La03.
        return "La" + String.format("%02d", index);
    }

    @Override
    public String getStatusText()
    {
        return "Pas d'infos à donner";
    }

    @Override
    public void addSecondValue(long timestamp, float value)
    {

        synchronized (samples)
        {
            samples.put(timestamp, value);
        }
        // Recent means within retentionSeconds of now; older samples stay in memory only.
        if (timestamp > new Date().getTime() - (retentionSeconds) * 1000)
        {
            String query = "REPLACE INTO " + getName() + "1s (IdPointMes,DateTime," + getName() + ") " +
                    " VALUES ( " + pointId + " , '" + sqlDateFormat.format(new Date(timestamp))
                    + "'," + formatValue(value) + ")";
            DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue(query);
        }

        synchronized (samples)
        {
            if (samples.size() > 1)
            {
                // Si on a un changement de minute, on aggrege.
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTimeInMillis(timestamp);
                int newMinute = tempCal.get(Calendar.MINUTE);
                // Compares with the sample just before it in time, using the minute of the hour in
                // the default time zone: 12:29:58 followed by 12:30:01 triggers both aggregations.
                tempCal.setTimeInMillis(samples.lowerKey(timestamp));
                int oldMinute = tempCal.get(Calendar.MINUTE);
                if (oldMinute != newMinute)
                {
                    aggregateToMinutes();
                }
                if (oldMinute / 10 != newMinute / 10)
                {
                    aggregateToTenMinutes();
                }
            }
        }
    }

    public void aggregateToMinutes()
    {
        long startTime = -1;
        int count = 0;
        float sum = 0.0f;
        ArrayList<Long> toBeEmptied = new ArrayList();
        synchronized (samples)
        {
            // The minute of the last sample is not over: it stays for later.
            for (long key : samples.headMap(samples.lastKey() - samples.lastKey() % 60000).keySet())
            {
                count++;
                sum += samples.get(key);
                if (startTime < 0)
                {
                    startTime = key - key % 60000;
                }
                // higherKey is never null here, since the head map excludes the last sample, which
                // stays in samples. With samples at 12:00:10, 12:00:40 and 12:01:05, the second
                // sample closes the 12:00 minute with their average and both are removed, while
                // 12:01:05 waits.
                if (samples.higherKey(key) >= startTime + 60000) // last sample of its minute
                {
                    if (count >= 1)
                    {
                        // This is the inherited addMinuteValue, so it also builds ten-minute
                        // averages and trims minuteValues.
                        addMinuteValue(startTime, sum / count);
                        toBeEmptied.add(key);
                    }
                    startTime = -key; // A negative start makes the next key open a new slot.
                    count = 0;
                    sum = 0.0f;
                    continue;
                }
                toBeEmptied.add(key);
            }
            // Removal waits until the iteration ends, because removing from a TreeMap while
            // iterating its key view throws ConcurrentModificationException.
            for (long key : toBeEmptied)
            {
                samples.remove(key);
            }
        }
    }

    public void aggregateToTenMinutes()
    {
        long startTime = -1;
        long lastTenMinute = 0;
        int count = 0;
        float sum = 0.0f;
        ArrayList<Long> toBeEmptied = new ArrayList();
        // With no ten-minute value yet, lastTenMinute stays 0 and every minute takes part.
        if (tenMinuteValues.size() > 0)
        {
            lastTenMinute = tenMinuteValues.lastKey();
        }
        synchronized (minuteValues)
        {
            for (long key : minuteValues.keySet())
            {
                // Only minutes of slots after the last 10-minute value are aggregated.
                if (key - key % 600000 > lastTenMinute)
                {
                    count++;
                    sum += minuteValues.get(key);
                    if (startTime < 0)
                    {
                        startTime = key - key % 600000;
                    }
                    // A slot closes at its first minute at least 9 minutes after its start,
                    // normally the :x9 minute: minutes 12:30 to 12:39 UTC give one value keyed
                    // 12:30.
                    if (key >= startTime + 540000)
                    {
                        if (count > 0)
                        {
                            addTenMinuteValue(startTime, sum / count);
                            toBeEmptied.add(key);
                        }
                        startTime = -key; // A negative start makes the next key open a new slot.
                        count = 0;
                        sum = 0.0f;
                        continue;
                    }
                    toBeEmptied.add(key);
                }
            }
            for (long key : toBeEmptied)
            {
                minuteValues.remove(key);
            }
        }
    }

    @Override
    void flushRows(String tableName, long timestamp, float value, boolean all)
    {
        String sqlTimestamp = sqlDateFormat.format(new Date(timestamp));
        pendingFormulaRows.get(tableName).put(sqlTimestamp, formatValue(value));
        HashMap<String, String> values = pendingFormulaRows.get(tableName);
        String query = "";
        // Same batching as the inherited flushRows: all rows are sent at once when asked or when
        // more than 100 wait. values always holds at least the row just put, so there is always a
        // trailing comma to cut.
        if (all || values.size() > 100)
        {
            query = "REPLACE INTO " + tableName + " (IdPointMes,DateTime," + getName() + ") " +
                    " VALUES ";
            for (String key : values.keySet())
            {
                query = query + " ( " + pointId + " , '" + key + "'," + values.get(key) + "),";
            }
            values.clear();
            query = query.trim().substring(0, query.length() - 1);
            DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue(query);
        }
    }

    String formatValue(float value)
    {
        // Each X, x and also '|' in the template is replaced by the value: template X*2 with value
        // 1.5 gives 1.5*2.
        return template.replaceAll("[X|x]", Float.toString(value));
    }

    @Override
    public void run()
    {
        System.out.println("Le pdm " + pointId + " démarre.");
        while (running)
        {
            Map.Entry<Long, Float> oneEntry=null;
            // The lock on pendingWrites is held during all processing, so addReading waits
            // meanwhile.
            synchronized (pendingWrites)
            {
                
                while (!pendingWrites.isEmpty())
                {
                    oneEntry = pendingWrites.pollFirstEntry();
                    if (oneEntry != null)
                    {
                        addSecondValue(oneEntry.getKey(), oneEntry.getValue());
                    }
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(TextSeries.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("Le pdm " + pointId + " s'arrête.");
    }

    public void addReading(Date d, String value)
    {
        // Text that does not parse throws NumberFormatException to the caller before anything is
        // queued; a second reading with the same millisecond replaces the first.
        float result = Float.parseFloat(value);
        synchronized (pendingWrites)
        {
            pendingWrites.put(d.getTime(), result);
        }
    }

    public String getTableName()
    {
        return seriesName + "";
    }
}
