package org.torlavel.lecteurImpulsions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Thread qui lit un son pour détecter les impulsions
 *
 * Une impulsion est repérée quand une valeur atteint le seuil après au moins quietLimit
 * valeurs sous le seuil, et qu'elle s'y maintient pendant minBurst valeurs.
 */
class SoundPulseDetector extends Thread {

    Date startDate;
    /**
     * quietLimit is counted in samples: 500 samples at 8 samples per ms is 62.5 ms of quiet.
     */
    int threshold, quietLimit = 500;
    volatile boolean running;
    int minBurst = 1;
    SimpleDateFormat timeFormat = new SimpleDateFormat("d MMM y HH:mm:ss:SSS", Locale.FRENCH);
    AudioPulseSeries series;
    BufferedInputStream input;

    public SoundPulseDetector(Date startDate, BufferedInputStream input, int threshold, AudioPulseSeries series) {
        this.input = input;
        this.startDate = startDate;
        this.threshold = threshold;
        this.series = series;
        // dureeMinBosseAudio must be an integer, or the constructor throws.
        minBurst = Integer.parseInt(ImpulsionReader.peekInstance().getConfigValue("dureeMinBosseAudio"));
    }

    void stopDetection() {
        running = false;
    }

    /**
     * presumes constant bitrate
     */
    public double samplesPerMs() {
        // Every millisecond value in this class is derived from this rate.
        return 8.0; //sampling rate of 8kHz
    }

    @Override
    public void run() {
        running = true;
        long position = 0;
        long peakStart = 0;
        // Starting at quietLimit lets the very first loud sample begin a pulse without a prior
        // quiet period.
        long silenceStart = quietLimit;
        ArrayList y = new ArrayList();
        int debugState = 0;
        boolean debugDraw = Boolean.parseBoolean(ImpulsionReader.peekInstance().getConfigValue("dessinerGraphiqueDebugAudio"));
        ArrayList x2 = new ArrayList();
        int val = 0;
        int burst = 0;
        while (running) {
            try {
                while (running && (val = input.read()) != -1) {
                    if (debugDraw) {
                        // The debug capture keeps the first 5000 ms, that is 40000 samples.
                        if (position < samplesPerMs() * 5000) {
                            y.add(val);
                        } else if (debugState == 0) {
                            debugState = 1;
                            System.out.println(timeFormat.format(new Date()) + " Je vais ecrire un debug dans " + ImpulsionReader.peekInstance().getConfigValue("pathTempsReel"));
                        }
                    }
                    // read returns 0 to 255; the byte cast makes it -128 to 127, e.g. 200 becomes
                    // -56.
                    if ((byte) val < threshold) { // signed 8-bit samples
                        // la valeur est plus petite que le seuil, d'accord ...
                        silenceStart++;
                        burst = 0;
                    } else if (silenceStart >= quietLimit) {
                        // la valeur est positive et cela fait longtemps qu'elle n'a pas été positive : impulsion trouvée !
                        burst++;
                        // burst counts loud samples in a row after the quiet period. The pulse is
                        // dated at the sample where burst reaches minBurst, not where it began.
                        if (burst >= minBurst) {
                            long newPeakStart = position;

                            // Time since the previous pulse, e.g. 4000 samples apart / 8 = 500 ms.
                            // The first pulse is measured from position 0.
                            double duration = (newPeakStart - peakStart) / samplesPerMs();

                            series.queueTick(duration);

                            if (debugDraw && debugState == 0) {
                                x2.add(position);
                            }

                            peakStart = newPeakStart;
                            silenceStart = 0;
                        }
                    } else {
                        // on est au milieu d'une impulsion, on allonge l'impulsion.
                        silenceStart = 0;
                    }
                    position++;

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            running = false; // stop requested, stream over or broken: nothing more to read

        }
    }
}
