/*
 * Feeds an impulse series from readings. The first reading only fixes the start time through
 * resetPeriod; each later reading queues the milliseconds since the previous one as one impulse
 * interval. The text value is parsed only to check it and is kept in lastValue; text that
 * Long.valueOf rejects is reported and skipped, and its time is not used.
 */
package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Date;

public class NumberedImpulseSeries extends ImpulseSeries implements ReadingSink
{

    String prefix = "I";
    char letter;
    int number;
    long lastReadingTime = 0;
    long spareTime = 0;
    long spareCount = 0;
    ArrayList values = new ArrayList(50);
    long lastValue = 0;

    public NumberedImpulseSeries(int pPointId, String pSeriesName, int pPeriodSeconds, double pRatio, boolean pFullHistory, char pLetter, int pNumber)
    {
        super(pPointId, pSeriesName, pPeriodSeconds, pRatio, pFullHistory);
        letter = pLetter;
        number = pNumber;
        debug=false;
    }

    public String getLabel()
    {
        // Prefix, letter and a two-digit number: letter 'A' and number 7 give IA07.
        return prefix + letter + String.format("%02d", number);
    }

    public void addReading(Date completionTime, String value)
    {

        try
        {
            long valeurLue = Long.valueOf(value);
            // The first reading only starts the period.
            if (lastReadingTime == 0)
            {
                lastReadingTime = completionTime.getTime();
                resetPeriod(lastReadingTime);
            }
            else
            {
                queueTick(completionTime.getTime()-lastReadingTime);
                lastReadingTime = completionTime.getTime();
            }
            lastValue = valeurLue;
        }
        catch (NumberFormatException nfe)
        {
            System.out.println("Je ne reconnais pas le nombre *" + value + "*");
        }
    }
}
