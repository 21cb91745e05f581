/*
 * Collects what one module sent at one capture date. parseFrame reads the hex bytes between the
 * brackets of an "RX len" line. The byte pair 1,0 introduces an analog sample, and the pair 3,0
 * introduces impulse bytes. getAverage reduces the samples and getEnergy weights the impulses.
 * save queues an insert into the history table when impulses exist, and otherwise into the
 * instantaneous power table with the average. pointId stays 0 unless the processor sets it.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ZigbeeMessage
// Un message contient potentiellement des échantillons et des impulsions
{
    private Date timestamp; // Date de réception du message
    private ArrayList impulses; // Impulsions recues
    private ArrayList samples;  // Echantillons reçus

    long moduleId;
    String raw;

    // Raccourci pour récuperer l'identifiant en sortant le point :
    int pointId=0;

    /**
     * These formats are shared by all instances. They split the timestamp into separate columns:
     * 12:00:01.042 gives "… 12:00:01" and "042".
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat MILLIS_FORMAT = new SimpleDateFormat("SSS");

    public ZigbeeMessage (Date d, long id)
    {
        timestamp=d;
        this.moduleId = id;
    }

    public long getModuleId()
    {
        return moduleId;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * parseFrame()
     * <p/>
     * Cette methode permet d'analyser une ligne "RX len" contenant des octets hexadécimaux entre crochets.
     * Elle en extrait :
     * - La valeur des impultions
     * - L'échantillon analogique
     *
     * @param hexPayload payload hexad
     */
    public void parseFrame(String hexPayload)
    {
        ArrayList byteList = new ArrayList();

        // On extrait les deux caractères hexadecimaux
        String byteString = hexPayload.substring(hexPayload.indexOf("[") + 1, hexPayload.indexOf("]"));
        // Tokens must be hex. A token that is not hex throws NumberFormatException out to the
        // caller.
        String bytesHex[] = byteString.split("\\s");

        for (String hexString : bytesHex)
        {
            byteList.add(Integer.parseInt(hexString, 16));
        }

        Iterator it = byteList.iterator();
        int byteValue = -1;
        // Holds the previous byte so that the two-byte markers 1,0 and 3,0 can be detected.
        int prevByte = -1;
        while (it.hasNext())
        {
            byteValue = ((Integer) it.next()).intValue();

            // After the marker, one byte is skipped and the next two form a big-endian sample. For
            // example, 01 00 07 02 1C skips 07 and gives 2*256 + 28 = 540.
            if (prevByte == 1 && byteValue == 0)
            {
                int sample = 0;
                if (it.hasNext())
                {
                    byteValue = ((Integer) it.next()).intValue();
                }
                int i = 0;
                for (; i < 2 && it.hasNext(); i++)
                {
                    sample = sample * 256 + ((Integer) it.next()).intValue();
                }
                if (i == 2) // a frame cut short carries no sample
                {
                    addSample(sample);
                }
            }
            else
            {
                // After the marker, two bytes are skipped and every remaining byte is treated as
                // an impulse. This consumes the rest of the frame, so no later marker is seen.
                // Values above 251 are dropped.
                if (prevByte == 3 && byteValue == 0)
                {
                    for (int i = 0; i < 2 && it.hasNext(); i++)
                    {
                        it.next();
                    }

                    while (it.hasNext())
                    {
                        int impulse = ((Integer) it.next()).intValue();
                        if (impulse <= 251)
                        {
                            addImpulse(impulse);
                        }
                    }
                }
            }
            // After a sample block this holds the skipped byte, not the last sample byte.
            prevByte = byteValue;
        }

    }

    public void setPointId(int id)
    {
        this.pointId = id;
    }

    public ArrayList getImpulses()
    {
        return impulses;
    }

    private void addImpulse(int i)
    {
        if (impulses == null)
        {
            impulses = new ArrayList();
        }
        impulses.add(i);
    }

    private void addSample(int s)
    {
        if (samples == null)
        {
            samples = new ArrayList();
        }
        samples.add(s);
    }

    /**
     * Returns -1 when there are no samples. Otherwise the mean is rounded: 540 and 541 give 540.5,
     * which rounds to 541.
     */
    public int getAverage()
    {
        int average=-1;
        if (samples != null)
        {
            int total = 0;
            Iterator it = samples.iterator();
            while (it.hasNext())
            {
                total += ((Integer) it.next()).intValue();
            }
            average = Math.round((float)total/samples.size());
        }
        return average;
    }

    /**
     * Each impulse adds ten times its value, and any value above 250 adds 2500. For example, [3,
     * 251] gives 30 + 2500 = 2530.
     */
    int getEnergy()
    {
        int e=0;
        Iterator it = impulses.iterator();
        while (it.hasNext())
        {
            int i = ((Integer) it.next()).intValue();
            if (i > 250)
            {
                e += 2500;
            }
            else
            {
                e += (i * 10);
            }
        }
        return e;
    }

    boolean hasImpulses()
    {
        if (impulses == null)
        {
            return false;
        }
        return !impulses.isEmpty();
    }

    /**
     * The table is chosen by whether any impulses were parsed. INSERT IGNORE leaves any existing
     * row in place.
     */
    public void save()
    {
        if (hasImpulses())
        {
            DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue("INSERT IGNORE INTO historique_zigbee VALUES ( " + pointId + ",'" + DATE_FORMAT.format(timestamp) + "','" + MILLIS_FORMAT.format(timestamp) + "','" + raw + "')");
        }
        else
        {
            DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue("INSERT IGNORE INTO puissance_instantanees VALUES ( " + pointId + ",'" + DATE_FORMAT.format(timestamp) + "','" + MILLIS_FORMAT.format(timestamp) + "'," + getAverage() + ")");
        }
    }
}
