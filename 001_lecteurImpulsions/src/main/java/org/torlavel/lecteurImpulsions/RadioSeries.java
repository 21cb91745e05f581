/*
 * Frames carrying a 24-bit impulse counter are queued by queueFrame and drained every 100 ms on
 * the run thread into processFrame. processFrame turns the counter growth between buffered frames
 * into evenly spread intervals and hands each one straight to the inner ImpulseSeries through
 * processTick, which builds the period values. At construction, the point id, the channel, a start
 * time and this object are passed to readRadioFrames of the data DatabaseManager; the start time
 * is the last stored minute, or 0 when there is none. stop also stops the inner series, and getId
 * reports the channel.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts received radio frames into impulse intervals.
 */
public class RadioSeries extends MeterSeries implements RadioSource,Measurement
{

    ImpulseSeries impulseSeries;
    int channel;
    Frame currentFrame;
    /**
     * Last frame passed to processFrame, repeats included; only the status text reads it.
     */
    Frame lastFrame;
    /**
     * Frames since the last distributed gap; after each distribution only the newest frame
     * remains, as the start of the next gap.
     */
    LinkedList<Frame> frameBuffer = new LinkedList<>();
    LinkedList<Frame> inbox = new LinkedList<>();
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    boolean verbose=false;

    public RadioSeries(int pPointId, String pSeriesName, int pPeriodSeconds, double pRatio, int channel, boolean fullHistory)
    {
        super(pPointId, pSeriesName, fullHistory);
        impulseSeries = new ImpulseSeries(pPointId, pSeriesName, pPeriodSeconds, pRatio,fullHistory);
        this.channel = channel;
        this.lastFrame = null;
        if (verbose)
        {
            System.out.println("On creer un " + seriesName + "Xs radio avec un ratio de " + pRatio + "");
        }
        // Read the frames received since the last known minute value.
        if (minuteValues.isEmpty())
        {

            DatabaseManager.getInstance(DatabaseManager.dataKey).readRadioFrames(pPointId, channel, 0, this);
        }
        else
        {
            DatabaseManager.getInstance(DatabaseManager.dataKey).readRadioFrames(pPointId, channel, minuteValues.lastKey(), this);
        }
    }

    public long getId()
    {
        return channel;
    }

    @Override
    public String getStatusText()
    {
        if (lastFrame != null)
        {
            // Age of the last frame in whole seconds.
            return "Derniere trame : " + lastFrame.toString() + "\nRecue il y a " + ((new Date().getTime() - lastFrame.getDate().getTime()) / 1000) + " sec.";
        }
        else
        {
            return "Pas d'infos a donner !";
        }
    }

    /**
     * Integer division of the time gap by the tick count.
     */
    int divideTicks(long totalTime, long ticks)
    {
        return (int) (totalTime / ticks);
    }

    public String getTableName()
    {
        return seriesName + "xs";
    }

    /**
     * Any thread may queue here. run holds the same inbox lock while it processes, so queueFrame
     * waits during processing.
     */
    public void queueFrame(Frame f)
    {
        synchronized (inbox)
        {
            inbox.add(f);
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        impulseSeries.stop();
    }

    @Override
    public void run()
    {
        while (running)
        {
            synchronized (inbox)
            {
                while (!inbox.isEmpty())
                {
                    processFrame(inbox.removeFirst());
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(RadioSeries.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    long computeTickGap(Frame first, Frame last)
    {
        long n = 0;
        if (first.getCount() <= last.getCount())
        {
            n = last.getCount() - first.getCount();
        }
        // The 24-bit counter wrapped around.
        else
        {
            // Counter wrap: going from 16777214 to 3 gives 3 - (16777214 - 16777216) = 5 impulses.
            n = last.getCount() - (first.getCount() - 0X1000000);
        }
        return n;
    }

    public void processFrame(Frame frame)
    {
        if (verbose)
        {
            System.out.printf("Je bosse sur la trame %s %s imp le %s\n", frame.getId(), frame.getCount(), frame.getDate());
        }
        if (currentFrame == null)
        {
            // First frame received: start the period.
            impulseSeries.resetPeriod(frame.getDate().getTime());
            // currentFrame is the last frame that was not a repeat. Repeats are checked against
            // its code only, so a code seen again after a different frame is processed again.
            currentFrame = frame;

            frameBuffer.add(frame);
        }
        else if (frame.getCode() == currentFrame.getCode())
        {
            // Repeated frame: ignored.
        }
        else
        {
            // Applies only with more than two frames buffered: a newest buffered frame carrying
            // the same count as the incoming one is replaced by it.
            if (frameBuffer.size() > 2)
            {
                if (computeTickGap(frameBuffer.getLast(), frame) == 0)
                {
                    // The frame was flawed.
                    Frame deleted = frameBuffer.removeLast();
                    if (verbose)
                    {
                        System.out.printf("J'ai decidé de virer %s %s imp de %s\n", deleted.getId(), deleted.getCount(), deleted.getDate());
                    }
                }
            }
            // Put it in buffer.
            frameBuffer.add(frame);
            long frameGap = frame.getDate().getTime() - currentFrame.getDate().getTime();
            currentFrame = frame;
            if (frameBuffer.size() > 1)
            {
                // Impulses counted from the oldest to the newest buffered frame; while this is 0,
                // the buffer keeps growing.
                long tick = computeTickGap(frameBuffer.getFirst(), frameBuffer.getLast());
                if (tick > 0)
                {
                    long timeGap = frameBuffer.getLast().getDate().getTime() - frameBuffer.getFirst().getDate().getTime();
                    // An average of 10 ms or less per impulse is not distributed; the buffer then
                    // keeps growing until a later frame raises the average.
                    double msPerTick = (double) timeGap / tick;

                    // Spread the time gap evenly over the ticks.
                    if (msPerTick > 10)
                    {
                        int wholeMsPerTick = divideTicks(timeGap, tick);
                        double subTickDuration = msPerTick - wholeMsPerTick;
                        if(verbose)
                        {
                          System.out.println(tick+" tops entre "+timestampFormat.format(frameBuffer.getFirst().getDate())+" et "+timestampFormat.format(frameBuffer.getLast().getDate())+" => "+timeGap+"ms => "+msPerTick+"ms");
                        }
                        long totalAddedTicks = 0;
                        double subTickCounter = subTickDuration;
                        if (tick == 1)
                        {
                            if(verbose){System.out.println("On ajoute un interval de " + msPerTick + " ms");}
                            impulseSeries.processTick(msPerTick);
                        }
                        else
                        {
                            // The first tick-1 intervals get the whole milliseconds, plus one
                            // whenever the carried fraction exceeds 1, and the last interval gets
                            // what is left, so the intervals sum to timeGap exactly: 1000 ms over
                            // 3 impulses gives 333, 333 and 334.
                            for (int i = 0; i < tick - 1; i++)
                            {
                                int msToAdd = wholeMsPerTick;
                                if (subTickCounter > 1)
                                {
                                    msToAdd++;
                                    subTickCounter -= 1;
                                }
                                if(verbose){System.out.println("On ajoute un interval de " + msToAdd + " ms");}
                                impulseSeries.processTick(msToAdd);
                                totalAddedTicks += msToAdd;
                                subTickCounter += subTickDuration;
                            }
                            if(verbose){System.out.println("On ajoute un interval de " + (timeGap - totalAddedTicks) + " ms");}
                            impulseSeries.processTick(timeGap - totalAddedTicks);
                        }
                        Frame kept = frameBuffer.removeLast();
                        frameBuffer.clear();
                        frameBuffer.add(kept);
                    }
                }
            }

        }
        // This is done in any case.
        lastFrame = frame;
    }
}
