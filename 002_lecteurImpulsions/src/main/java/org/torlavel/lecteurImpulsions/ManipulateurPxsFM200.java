/*
 * Drives a flowmeter board over serial and turns each received byte into a pulse time. On the
 * first call it sends three settings commands, waits 150 ms, then sends the start command. Each
 * later byte is an interval in 10 ms steps added to timeReference, and every pulse passes the new
 * total to PxsFM200fdl.traiteRetour. timeReference and premiereTrame keep their values between
 * calls.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManipulateurPxsFM200 extends ManipulateurData {

    PxsFM200fdl fludiametre;
    /**
     * Running pulse clock in milliseconds, starting at construction time.
     */
    long timeReference;
    boolean premiereTrame = true;
    /**
     * Trame envoyée au FM200 au démarrage
     */
    static byte[] commandeDemarrage = {1, 8};
    static byte[] commandeSeuilLED = {1, 6, 0, 27, 0, 90};
    static byte[] commandeDureeMinLED = {1, 6, 0, 20, 0, 5};
    static byte[] commandeDureeMaxLED = {1, 6, 0, 23, 0, 60};


    public ManipulateurPxsFM200(PxsFM200fdl f) {
        fludiametre = f;
        this.timeReference = System.currentTimeMillis();
        this.modeDebug = false;
    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        try {
            // premiereTrame is cleared only after all four writes succeed, so an IOException makes
            // the next call resend the whole sequence.
            if (premiereTrame) {
                sUSB.getOutputStream().write(commandeDureeMinLED);
                sUSB.getOutputStream().flush();
                sUSB.getOutputStream().write(commandeDureeMaxLED);
                sUSB.getOutputStream().flush();
                sUSB.getOutputStream().write(commandeSeuilLED);
                sUSB.getOutputStream().flush();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ManipulateurPxsFM200.class.getName()).log(Level.SEVERE, null, ex);
                }
                sUSB.getOutputStream().write(commandeDemarrage);
                sUSB.getOutputStream().flush();
                premiereTrame = false;
            }

            InputStream is = sUSB.getInputStream();

            // At most 20 bytes per read; the outer loop repeats while available() reports more.
            byte[] readBuffer = new byte[20];

            while (is.available() > 0) {
                int numBytes = is.read(readBuffer);
                if (modeDebug) {
                    System.out.print("Manip FM200, j'ai reçu : ");
                    for (int i = 0; i < numBytes; i++) {
                        System.out.print((readBuffer[i] & 0xff) + " ");
                    }
                    System.out.println();
                }

                // une lecture peut rendre plusieurs octets : chacun est un intervalle
                for (int k = 0; k < numBytes; k++) {
                    // A 0 followed by another byte in the same read forms a pair whose second byte
                    // is the interval; e.g. 0, 30 adds 300 ms and reports once.
                    if (numBytes - k > 1 && readBuffer[k] == 0) {
                        // On est dans le cas du debug
                        k++;
                        debug("Je suis dans le debug et je lis " 
                                + unsignedByteToInt(readBuffer[k]));
                        timeReference += unsignedByteToInt(readBuffer[k]) * 10;
                        fludiametre.traiteRetour(new Date(), timeReference);
                    } else if (unsignedByteToInt(readBuffer[k]) < 251) {
                        debug("Je lit l'interval < 251 " + readBuffer[k] 
                                + " => " + unsignedByteToInt(readBuffer[k]));
                        timeReference += unsignedByteToInt(readBuffer[k]) * 10;
                        fludiametre.traiteRetour(new Date(), timeReference);
                    } else if (unsignedByteToInt(readBuffer[k]) == 251) {
                        // 251 : aucune impulsion, on avance seulement la référence
                        debug("Je lit l'interval 251 " + readBuffer[k] 
                                + " => " + unsignedByteToInt(readBuffer[k]));
                        // 251 means no pulse: 2500 ms pass and nothing is reported.
                        timeReference += 250 * 10;

                    }

                }
            }
        } catch (IOException e) {
            System.out.println("Erreur de lecture pour " + sUSB.portId.getName());
            e.printStackTrace();
        }

    }

    /**
     * Les bytes sont signés par défaut, et je les remets en non signé
     *
     * @param b Le byte signé à convertir
     * @return l'entier non signé correspondant
     */
    int unsignedByteToInt(byte b) {
        // Masking restores the 0 to 255 value, e.g. byte -5 gives 251.
        return b & 0xff;
    }
}
