/*
 * Guesses that an FM200 is on the port from the size of each read, which takes up to 20 bytes. A
 * read of exactly 1, 2 or 4 bytes makes the PortManager start FM200 reading for that port name,
 * and any other size is ignored. Each matching read in the loop triggers that call again.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cette classe repère un FM200 sur un port d'après la taille des lectures reçues
 * (1, 2 ou 4 octets), puis en lance la lecture.
 */
public class Fm200Initializer extends ReaderHandler {


    PortManager portManager;

    public Fm200Initializer(PortManager portManager) {
        super();
        this.portManager = portManager;
    }

    @Override
    public void handleData  (SerialConnection port) {
        System.out.printf("Detecteur FM200 "+port.portId.getName() +" je rentre dans traitementData.\n");
        try {
            InputStream input = port.getInputStream();

            byte[] readBuffer = new byte[20];

            int readCount;
            while (input.available() > 0) {
                readCount = input.read(readBuffer);
                System.out.printf(port.portId.getName() +" lit %d bytes.\n" , readCount);
                
                // A read of 3 bytes, or one that fills the whole 20-byte buffer, does not count.
                if( readCount == 1 || readCount == 4 || readCount == 2) {
                    System.out.println("Il n'est pas impossible que le FM200 soit sur "+port.portId.getName());
                    portManager.startFm200Reading(port.portId.getName());
                }
            }
        } catch (IOException e) {
            System.out.println("Erreur de lecture pour " + port.portId.getName());
            e.printStackTrace();
        }
    }
}
