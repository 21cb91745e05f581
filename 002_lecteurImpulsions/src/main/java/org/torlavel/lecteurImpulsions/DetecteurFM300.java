/*
 * Recognises a FM300 on a USB serial interface when a read of at least 3 bytes starts with two
 * bytes of value 2, and hands the manager the port name along with exactly the bytes read.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DetecteurFM300 extends ManipulateurData {
    
    GestionnairePortsUSB gestionnairePortsUSB;
    
    public DetecteurFM300(GestionnairePortsUSB gestionnairePortsUSB) {

        this.gestionnairePortsUSB = gestionnairePortsUSB;
        modeDebug = false;

    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {

        debug("Detecteur FM300 " + sUSB.portId.getName() + " je rentre dans traitementData.\n");

        try {

            InputStream is = sUSB.getInputStream();
            byte[] readBuffer = new byte[255];
            int numBytes;
            
            while(is.available() > 0) {
                
                numBytes = is.read(readBuffer);
                
                // The header must sit at the start of a read chunk.
                if(numBytes >= 3 && readBuffer[0] == 2 && readBuffer[1] == 2) {

                    System.out.println("Je détecte un FM300 sur "+sUSB.portId.getName());

                    // copyOfRange trims the 255-byte buffer to the numBytes actually received.
                    this.gestionnairePortsUSB.setManipulateurPxsFM300(sUSB.portId.getName(),Arrays.copyOfRange(readBuffer, 0, numBytes));

                }

            }

        } catch(IOException e) {

            System.out.println("Erreur de lecture pour "+sUSB.portId.getName());
            e.printStackTrace();
            
        }
        
    }
    
}
