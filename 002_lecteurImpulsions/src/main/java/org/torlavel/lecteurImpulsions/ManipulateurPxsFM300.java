package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Intervals are counted in steps of pasMesure ms, 15.625 by default. The device starts in debug
 * mode and stays there until FE FD FE is received.
 */
public class ManipulateurPxsFM300 extends ManipulateurData {

    PxsFM200fdl fludiametre;
    double timeReference;
    boolean dansLeDebug = true;
    double pasMesure = 15.625;

    public ManipulateurPxsFM300(PxsFM200fdl f) {
        fludiametre = f;
        // -1 means no interval has been received yet. The reference is set on the first positive
        // interval.
        this.timeReference = -1;
        this.modeDebug = false;
    }

    public void setPasMesure(double pasMesure) {
        this.pasMesure = pasMesure;
    }

    /**
     * @param lus Les octets lus
     * @param limit Le nombre d'octets lus
     * @return true si le tableau reçu contient le code de fin de mode
     * debug
     */
    boolean reconnaitCodeFinDebug(byte[] lus, int limit) {
        // The whole read is scanned. A limit below 3 always returns false.
        boolean res = false;
        byte[] codeFinDebug = {-2, -3, -2}; //fe fd fe
        for (int i = 0; i < limit - 2; i++) {
            if (lus[i] == codeFinDebug[0] && lus[i + 1] == codeFinDebug[1]
                    && lus[i + 2] == codeFinDebug[2]) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Additionne les octets qui suivent exactement deux zéros dans une trame
     * de debug
     *
     * @param readBuffer le flux de données à chercher
     * @param limit Le nombre de Bytes
     * @return l'interval trouvé
     */
    private int chercheIntervalDansDebug(byte[] readBuffer, int limit) {
        // For example, the bytes 0,0,5,0,0,7 give 12. A non-zero byte after one zero or after
        // three zeros is not counted.
        byte b;
        byte nbZero = 0;
        int interval = 0;
        for (int i = 0; i < limit; i++) {
            b = readBuffer[i];
            if ((b & 0xFF) == 0) {
                nbZero++;
            } else {
                if (nbZero == 2) {
                    interval += b & 0xFF;
                }
                nbZero = 0;
            }
        }

        return interval;
    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        try {
            InputStream is = sUSB.getInputStream();
            byte[] readBuffer = new byte[255];
            while (is.available() > 0) {
                int numBytes = is.read(readBuffer);
                int interval = -1;
                if (this.modeDebug) {
                    StringBuilder s = new StringBuilder();
                    s.append("Manip FM300, j'ai reçu : ");
                    for (int i = 0; i < numBytes; i++) {
                        s.append((readBuffer[i] & 0xff)).append(",");
                    }
                    debug(s.substring(0, s.length() - 1));
                }
                // Only a read of more than 2 bytes starting with 02 10 carries an interval, so a
                // frame must arrive within a single read.
                if (numBytes > 2) {
                    // J'ai reçu un debut de liste
                    if (readBuffer[0] == 02 && readBuffer[1] == 10) {
                        if (dansLeDebug) {
                            interval = chercheIntervalDansDebug(readBuffer, numBytes);
                        } else {
                            interval = readBuffer[2] & 0xFF;
                        }
                    }
                    // The end code is checked after the interval is extracted. The read that
                    // contains FE FD FE is therefore still parsed as debug.
                    if (dansLeDebug && reconnaitCodeFinDebug(readBuffer, numBytes)) {
                        dansLeDebug = false;
                    }
                }
                if (interval > 0) {
                    // The first interval back-dates the reference. For example, 64 steps of 15.625
                    // put it 1000 ms before now.
                    if (timeReference < 0) {
                        // J'initialise le compteur au temps actuel
                        timeReference = System.currentTimeMillis() - interval * pasMesure;
                    }
                    // 251 advances the reference by 250 steps (3906.25 ms at the default step) and
                    // reports no pulse.
                    if (interval == 251) {
                        // 251 : aucune impulsion, on avance seulement la référence
                        timeReference += 250 * pasMesure;
                        continue;
                    } else {
                        timeReference += interval * pasMesure;
                        debug("Diff interval : " + (System.currentTimeMillis() - timeReference));
                        // Rattrapage progressif de l'écart avec l'horloge locale
                        if (System.currentTimeMillis() - timeReference > 100) {
                            timeReference += 1;
                        } else if (System.currentTimeMillis() - timeReference < -500) {
                            timeReference -= 1;
                        }
                    }
                    // The reported time is rounded to the millisecond, but the fractional part
                    // stays in timeReference.
                    fludiametre.traiteRetour(new Date(), Math.round(timeReference));
                }
            }
        } /*Péripherique déconnecté */ catch (IOException e) {
            System.out.println("Erreur de lecture pour " + sUSB.portId.getName());
            e.printStackTrace();
        }
    }
}
