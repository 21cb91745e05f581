/*
 * Keeps one measurement point's values at three resolutions (per-second samples, minute averages
 * and ten-minute averages) and queues SQL statements for them on the data DatabaseManager. The
 * tables are named from the series name plus 1s, 1m and 10m. Values enter through addSecondValue:
 * each whole-minute timestamp averages the preceding minute into addMinuteValue, which in turn
 * averages every complete ten-minute slot into addTenMinuteValue. Minute and ten-minute rows wait
 * per table in pendingRows until flushRows sends them. fullHistory decides whether older values
 * stay in memory or are dropped after each aggregation; the subclasses here supply run loops that
 * end when stop clears running.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public abstract class MeterSeries implements Runnable,Measurement {
    int pointId;
    int retentionSeconds =7200;
    TreeMap<Long, Float> samples = new TreeMap<>();
    TreeMap<Long, Float> minuteValues;
    TreeMap<Long, Float> tenMinuteValues;
    // Rows waiting to be written, per table name.
    HashMap<String, HashMap<String, Float>> pendingRows;
    int maxSamples = 100000;
    int batchSize = 10;
    final SimpleDateFormat sqlDateFormat= new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final SimpleDateFormat frenchDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.FRENCH);
    int counter=0;
    boolean fullHistory=false;
    boolean running=true;
    protected boolean debug=false;
    protected String seriesName;

    public MeterSeries(int pointId,String seriesName,boolean fullHistory)
    {
        logDebug("On créer un " + seriesName +"Xs pour le pdm "+pointId);
        this.fullHistory=fullHistory;
        this.pointId = pointId;
        this.seriesName=seriesName;
        pendingRows = new HashMap<String, HashMap<String, Float>>();
        pendingRows.put(this.seriesName+"1s", new HashMap<String, Float>());
        pendingRows.put(this.seriesName+"1m", new HashMap<String, Float>());
        pendingRows.put(this.seriesName+"10m", new HashMap<String, Float>());
        // Normally 20 and 2 are passed to loadHistory for minute and ten-minute rows; with
        // fullHistory it is 5760 and 576, four days of each.
        int numberOfMinutes=20;
        int numberOfTenMinutes=2;
        if(fullHistory)
        {
            numberOfMinutes=5760;
            numberOfTenMinutes=24*4*6;
        }
        minuteValues = DatabaseManager.getInstance(DatabaseManager.dataKey).loadHistory(getName()+"1m",getName(),pointId,numberOfMinutes);
        tenMinuteValues = DatabaseManager.getInstance(DatabaseManager.dataKey).loadHistory(getName()+"10m",getName(),pointId,numberOfTenMinutes);
        if(tenMinuteValues.isEmpty()&& !minuteValues.isEmpty() )
        {
            // No 10-minute value yet: rebuild them from the minute values.
            insertTenMinuteAverages(0);
        }
        else if ( !minuteValues.isEmpty() && ! tenMinuteValues.isEmpty())
        {
            // Fires when the last ten-minute key is more than 50000 ms (50 s) older than the last
            // minute key; the rebuild then starts at that ten-minute key.
            if( tenMinuteValues.lastKey() < minuteValues.lastKey()-50000)
            {
                // The 10-minute values lag behind the minute values.
                insertTenMinuteAverages(tenMinuteValues.lastKey());
            }
        }
        
    }
    void logDebug(String chaine)
    {
        if(debug)
        {
            SimpleDateFormat formatHeure = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String dateHeure=formatHeure.format(new Date());
            System.err.println(dateHeure+" "+chaine);
        }
    }
    /**
     * The first 15 characters of a yyyy-MM-dd HH:mm:ss value end at the tens digit of the minute,
     * so appending '0:00' gives the slot start, and 12:37:05 groups under 12:30:00. INSERT IGNORE
     * leaves existing rows untouched, and after = 0 covers all rows.
     */
    void insertTenMinuteAverages(long after)
    {
        // Rebuilds the 10-minute averages from the 1-minute table, starting at the given date.
        String query ="Insert IGNORE INTO "+getName()+"10m "+
                " SELECT IdPointMes , concat( SUBSTRING(DateTime,1,15) , '0:00' ) , round(AVG("+getName()+")) "+
                " FROM "+getName()+"1m "+
                " WHERE IdPointMes = "+pointId+" AND DateTime >= '"+sqlDateFormat.format(new Date(after))+"' "+
                " GROUP BY SUBSTRING(DateTime,1,15)";
        DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue(query);
    }
    public void stop()
    {
        running=false;
    }
    public final int getPointId()
    {
        return pointId;
    }
    public String getName()
    {
        return seriesName;
    }
    public void setRetentionSeconds(int seconds)
    {
        retentionSeconds=seconds;
    }

    public void addTenMinuteValue(long finalTime, float value)
    {
        if (fullHistory)
        {
            // With fullHistory at most 575 entries remain before the put below, so the map holds
            // four days of slots (576); otherwise only the newest value is kept.
            while (tenMinuteValues.size() > 24*6*4-1)
            {
                synchronized (tenMinuteValues)
                {
                    tenMinuteValues.remove(tenMinuteValues.firstKey());
                }
            }
        }
        else
        {
            synchronized (tenMinuteValues)
            {
                tenMinuteValues.clear();
            }
        }

        synchronized (tenMinuteValues)
        {
            tenMinuteValues.put(finalTime, value);
        }

        // Values from the last hour are written at once; older ones wait in pendingRows until more
        // than 100 rows have built up.
        flushRows(getName()+"10m", finalTime, value, finalTime >= (new Date().getTime() - 60*60*1000) );
    }

    public void addMinuteValue(long finalTime, float value)
    {
        synchronized (minuteValues)
        {
            minuteValues.put(finalTime, value);
        }
        // Same rule as for ten-minute rows, with a ten-minute window instead of an hour.
        flushRows(getName()+"1m", finalTime, value, (finalTime) > (new Date().getTime() - 10 * 60 * 1000));


        // Aggregate every complete 10-minute slot into the 10-minute values.
        long lastPersistedSlot;
        if (tenMinuteValues.size() > 0)
        {
            // The next slot to aggregate starts right after the last stored ten-minute slot. With
            // none stored, it is the slot before the one holding the first minute: a first minute
            // at 12:23 UTC gives 12:10. minuteValues cannot be empty here because of the put
            // above.
            lastPersistedSlot = tenMinuteValues.lastKey() + 10 * 60 * 1000;
        }
        else
        {
            lastPersistedSlot = minuteValues.firstKey() - minuteValues.firstKey() % 600000 - 600000;
        }
        // A slot closes once its ninth minute (start + 9 min) has arrived: finalTime 12:19 closes
        // the 12:10 slot, averaging whichever of the keys 12:10 to 12:19 exist. Missing minutes
        // are skipped, and a slot with none produces no value.
        while (finalTime >= lastPersistedSlot + 540000)
        {
            float sum = 0.0f;
            int count = 0;
            for (long i = lastPersistedSlot; i < lastPersistedSlot + 600000; i += 60000)
            {
                if (minuteValues.containsKey(i))
                {
                    sum += minuteValues.get(i);
                    count++;
                }
            }
            if (count > 0)
            {
                addTenMinuteValue(lastPersistedSlot, sum / count);
            }
            /* else -> ignore */
            lastPersistedSlot += 600000;
            if (fullHistory)
            {
                // Keeps at most 5760 minutes, which is four days.
                while (minuteValues.size() > 24 * 4 * 60)
                {
                    synchronized (minuteValues)
                    {
                        minuteValues.remove(minuteValues.firstKey());
                    }
                }
            }
            else // only the minutes of the current slot are kept
            {
                try
                {
                    synchronized (minuteValues)
                    {
                        // The catch covers firstKey on a map that this loop has emptied.
                        while(minuteValues.firstKey()<lastPersistedSlot)
                        {
                            minuteValues.remove(minuteValues.firstKey());
                        }
                    }
                }
                catch (NoSuchElementException nse)
                {
                }
            }
        }
    }

    public void addSecondValue(long timestamp, float value)
    {
        // A sample keyed on a whole minute closes the minute before it. The new sample is put only
        // afterwards, so the average covers the samples from minuteStart up to it, read newest
        // first until an older key appears.
        if(timestamp%60000==0)
        {
            // A minute has just completed: average the samples of the previous minute.
            long minuteStart = timestamp-60000;
            int count = 0;
            float sum = 0.0f;
            synchronized(samples)
            {
                Iterator<Long> iter = samples.descendingKeySet().iterator();
                while(iter.hasNext())
                {
                    long processedTimestamp=iter.next();
                    if(processedTimestamp>=minuteStart)
                    {
                        sum+=samples.get(processedTimestamp);
                        count++;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            if(count>0)
            {
                addMinuteValue(minuteStart, sum/count);
            }
            if(fullHistory)
            {
                synchronized(samples)
                {
                    // Here retentionSeconds serves as an entry count; below it is an age in
                    // seconds (7200 by default, two hours).
                    while (samples.size() > retentionSeconds)
                    {
                        samples.remove(samples.firstKey());
                    }
                }
            }
            else
            {
                synchronized(samples)
                {
                    samples.clear();
                }
            }
        }
        synchronized(samples)
        {
            samples.put(timestamp, value);

            // Only recent values are written to the 1s table.
            if (timestamp > new Date().getTime() - (retentionSeconds) * 1000)
            {
                String query = "REPLACE INTO "+getName()+"1s (IdPointMes,DateTime," + getName() + ") " +
                        " VALUES (" + pointId + ",'" + sqlDateFormat.format(new Date(timestamp))
                        + "'," + value + ")";
                logDebug("V1s(" + sqlDateFormat.format(new Date(timestamp)) + ") = " + value);
                logDebug("Je veux qu'on execute " + query);
                DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue(query);
            }
        }
    }

    public void setDebug(boolean newDebug)
    {
        debug = newDebug;
    }

    public boolean isDebug()
    {
        return debug;
    }

    void flushRows(String tableName, long timestamp, float value, boolean all)
    {
        String sqlTimestamp = sqlDateFormat.format(new Date(timestamp));
        // Rows are keyed by formatted second, so a later value for the same second replaces the
        // earlier one before anything is sent.
        pendingRows.get(tableName).put(sqlTimestamp,value);
        HashMap<String,Float> values = pendingRows.get(tableName);
        StringBuilder query = new StringBuilder();
        // Sends every pending row of this table as one multi-row REPLACE, either when asked to or
        // once more than 100 rows are waiting.
        if(all||values.size()>100)
        {

            if(!values.isEmpty())
            {
                query.append("REPLACE INTO ");
                query.append(tableName);
                query.append(" (IdPointMes,DateTime,");
                query.append(getName());
                query.append(") ");
                query.append(" VALUES ");
                Iterator<String> iter = values.keySet().iterator();

                for (;iter.hasNext();)
                {
                    String key = iter.next();
                    query.append("(");
                    query.append(pointId);
                    query.append(",'");
                    query.append(key);
                    query.append("',");
                    query.append(values.get(key));
                    query.append("),");
                }
                values.clear();
                // The trailing comma is cut off.
                DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue(query.substring(0, query.length()-1));
            }
        }
    }
}
