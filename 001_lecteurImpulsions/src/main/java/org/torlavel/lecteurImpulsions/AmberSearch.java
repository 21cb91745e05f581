/*
 * Watches raw bytes from a serial port for the two-byte header 0xFF 0x03. Once the header appears,
 * it builds a WmbusReader with the shared series list and installs it through the PortManager as
 * the port's new handler. When debugging is on, each received chunk is logged in hex before being
 * scanned byte by byte. The match position is kept in a field, so a header split across two reads
 * or two events is still found.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Cette classe écoute un port pour y repérer une carte WmBus : dès que l'entête
 * attendu est reçu, le port est confié à un lecteur WmBus.
 */
public class AmberSearch extends ReaderHandler {


    PortManager portManager;
    int[] pattern = {0xFF, 0x03};
    /**
     * Number of header bytes matched so far, from 0 to 2, carried over between calls and between
     * reads.
     */
    int matched = 0;
    List seriesList;


    public AmberSearch(PortManager portManager, List seriesList) {
        super();
        this.portManager = portManager;
        this.seriesList = seriesList;
        this.debug = false;
    }

    @Override
    public void handleData (SerialConnection port) {
        try {
            InputStream input = port.getInputStream();
            byte[] libre = new byte[255];

            int readCount;
            while (input.available() > 0) {
                readCount = input.read(libre);
                logDebug("DetecteurAmber, Je reçois " + readCount + " octets :");
                String payload = "";
                for (int i = 0; i < readCount; i++) {
                    String s = Integer.toHexString(libre[i] & 0xFF);
                    payload += (s.length() < 2 ? "0" : "") + s + " ";
                }
                logDebug(payload);
                for (int i = 0; i < readCount; i++) {
                    // on avance dans le motif tant que les octets correspondent
                    if ((libre[i] & 0xFF) == pattern[matched] && matched < pattern.length) {
                        matched++;
                    } else {
                        matched = 0;
                    }

                    if (matched > pattern.length) {
                        matched = 0;
                    }

                    if (matched == pattern.length) {

                        System.out.println("Je détecte un WmBus sur " + port.portId.getName());
                        // on confie le port à un lecteur WmBus
                        WmbusReader wmbus = new WmbusReader(false);
                        wmbus.registerSeries(seriesList);
                        portManager.setPortHandler(wmbus, port.portId.getName());
                        matched = 0;
                        // Ends the scan of this chunk once the port is handed over, so the bytes
                        // after the header are not examined here; matched is already back to 0 for
                        // any later call.
                        i = readCount ;
                    }



                }
            }
        } catch (IOException e) {
            System.out.println("Erreur de lecture pour " + port.portId.getName());
            System.out.println("Je le ferme.");
            port.closePort();
            e.printStackTrace();
        }
    }
}
