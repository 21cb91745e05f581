/*
 * Turns a stream of intervals between impulses into one value per fixed period: the impulse count
 * in that period times valuePerTick. resetPeriod must run first to fix the absolute time and the
 * period that contains it. Intervals then arrive through queueTick, drained on the run thread
 * every 100 ms, or through direct processTick calls. Each finished period goes to addSecondValue,
 * which feeds the inherited minute and ten-minute aggregation. Impulse listeners hear of new
 * period values, and radio listeners of each minute value.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImpulseSeries extends MeterSeries implements Measurement
{

    int periodMs;
    double currentTick;
    double fraction;
    long periodStart;
    long periodEnd;
    double ticksLeft;
    double valuePerTick;
    double remainder;
    static final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    long lastTime = -1;
    ArrayList<ImpulseListener> impulseListeners = new ArrayList<>();
    ArrayList<RadioListener> radioListeners = new ArrayList<>();
    LinkedList<Double> pendingTicks = new LinkedList<>();

    public ImpulseSeries(int pPointId, String pSeriesName, int pPeriodSeconds, double pRatio, boolean fullHistory)
    {
        super(pPointId, pSeriesName, fullHistory);
        this.fullHistory = fullHistory;
        periodMs = pPeriodSeconds * 1000;
        fraction = 0;
        // Converts impulses per period to an hourly rate: with a 10 s period and ratio 1, each
        // impulse is worth 360.
        valuePerTick = pRatio * (3600.0 / pPeriodSeconds);
    }

    @Override
    public String getTableName()
    {
        return seriesName + "xs";
    }

    @Override
    public String getStatusText()
    {
        return "Pas d'infos a donner.";
    }

    public void accept(ImpulseListener listener)
    {
        listener.onPointChanged(this);
    }

    public void accept(RadioListener listener)
    {
        listener.visit(this);
    }

    public void notifyImpulseListeners()
    {
        for (ImpulseListener listener : impulseListeners)
        {
            accept(listener);
        }
    }
    public void notifyRadioListeners()
    {
        for (RadioListener listener : radioListeners)
        {
            accept(listener);
        }
    }
    public void resetPeriod(long count)
    {
        lastTime = count;
        currentTick = count;
        // Aligns the period to a multiple of periodMs since the epoch: 10500 ms with 1000 ms
        // periods gives a period from 10000 to 11000.
        periodStart = Math.round(currentTick - currentTick % periodMs);
        periodEnd = periodStart + periodMs;
    }

    public void queueTick(double tick)
    {
        synchronized (pendingTicks)
        {
            pendingTicks.addLast(tick);
        }
    }

    @Override
    public void run()
    {
        System.out.println("Le pdm " + pointId + " démarre.");

        while (running)
        {
            synchronized (pendingTicks)
            {
                while (!pendingTicks.isEmpty())
                {
                    processTick(pendingTicks.removeFirst());
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(ImpulseSeries.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("Le pdm " + pointId + " s'arrête.");
    }

    protected synchronized void processTick(double tick)
    {
        boolean knowledgeGained = false;
        currentTick += tick;
        // Periods more than 20 minutes before the current tick are not reported.
        double unlikelyThreshold = currentTick - 1200000;
        if (currentTick < periodEnd)
        {
            fraction += 1;
        }
        else
        {
            // Share of the last interval that falls before periodEnd: with the period ending at
            // 12000 and a tick of 2500 reaching 13700, the closing period gets 800/2500 = 0.32 of
            // an impulse and 0.68 is left for what follows.
            remainder = (periodEnd - currentTick + tick) / tick;
            fraction += remainder;
            remainder = 1 - remainder;
            float completedPeriodValue = (float) (fraction * valuePerTick);
            // Only periods starting after the time given to resetPeriod are stored, so the period
            // holding that time is dropped.
            if (periodStart > lastTime)
            {
                addSecondValue(periodStart, completedPeriodValue);
                knowledgeGained = true;
            }
            // Number of whole periods between periodEnd and the period that holds currentTick:
            // 13700 with the period ending at 12000 gives 1, the period from 12000 to 13000.
            ticksLeft = ((currentTick - currentTick % periodMs) - periodEnd) / periodMs;

            // Each skipped period gets periodMs/tick of the impulse. In the example that is
            // 1000/2500 = 0.4, leaving 0.68 - 0.4 = 0.28 for the period from 13000 to 14000, so
            // the shares add up to 1.
            fraction = periodMs / tick;
            while ((ticksLeft--) > 0)
            {
                remainder = remainder - fraction;
                periodStart += periodMs;
                periodEnd += periodMs;
                if (periodStart > unlikelyThreshold)
                {
                    float skippedPeriodValue = (float) (fraction * valuePerTick);
                    addSecondValue(periodStart, skippedPeriodValue);
                    knowledgeGained = true;
                }
            }
            periodStart += periodMs;
            periodEnd += periodMs;

            // What's left ?
            fraction = remainder;
        }
        if (knowledgeGained)
        {
            onPeriodCompleted();
        }
    }

    void onPeriodCompleted()
    {
        notifyImpulseListeners();
    }

    @Override
    public void addMinuteValue(long finalTime, float value)
    {
      super.addMinuteValue(finalTime, value);
      notifyRadioListeners();
    }
}
