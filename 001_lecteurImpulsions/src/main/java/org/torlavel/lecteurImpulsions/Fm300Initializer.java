/*
 * Recognises an FM300 card when a single read of up to 255 bytes holds at least 3 bytes and starts
 * with 0x02 0x02. It then hands a copy of exactly the bytes read to the PortManager as a frame for
 * that port. The header must open the read, so one split across reads or preceded by other bytes
 * is not matched.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Cette classe se charge de repérer les cartes FM300 :
 * une trame d'au moins 3 octets qui commence par 0x02 0x02 indique une carte FM300.
 */
public class Fm300Initializer extends ReaderHandler {


    PortManager portManager;


    public Fm300Initializer(PortManager portManager) {
        super();
        this.portManager = portManager;
        this.debug = false;
    }

    @Override
    public void handleData  (SerialConnection port) {
        this.logDebug("Detecteur FM300 "+port.portId.getName() +" je rentre dans traitementData.\n");
        try {
            InputStream input = port.getInputStream();

            byte[] readBuffer = new byte[255];

            int readCount;
            while (input.available() > 0) {
                readCount = input.read(readBuffer);
                // Reads that fail the test are dropped, and the loop moves on to the next read.
                if( readCount < 3 || readBuffer[0] != 0x02  || readBuffer[1] != 0x02 ) continue;
                System.out.println("Je détecte un FM300 sur "+port.portId.getName());
                portManager.sendFm300Frame(port.portId.getName(), Arrays.copyOfRange(readBuffer, 0, readCount ));

             }
        } catch (IOException e) {
            System.out.println("Erreur de lecture pour " + port.portId.getName());
            e.printStackTrace();
        }
    }

}
