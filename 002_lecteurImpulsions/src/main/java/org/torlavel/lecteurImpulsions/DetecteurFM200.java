/*
 * Guesses that a FM200 is on a USB serial interface from the size of the reads: any read of 1, 2
 * or 4 bytes into the 20-byte buffer makes the manager attach the FM200 handler to that port.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;

public class DetecteurFM200 extends ManipulateurData {
    
    GestionnairePortsUSB gestionnairePortsUSB;

    public DetecteurFM200(GestionnairePortsUSB gestionnairePortsUSB) {
        this.gestionnairePortsUSB = gestionnairePortsUSB;
    }
    
    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        System.out.printf("Detecteur FM200 " + sUSB.portId.getName() + " je rentre dans traitementData.\n");
        
        try {

            InputStream is = sUSB.getInputStream();
            byte[] readBuffer = new byte[20];
            int numBytes;
            
            // Reads until nothing is available, so each matching read calls the manager again.
            while(is.available() > 0) {
                
                numBytes = is.read(readBuffer);
                System.out.printf(sUSB.portId.getName() + " lit %d bytes.\n", numBytes);
                
                if(numBytes == 1 || numBytes == 4 || numBytes == 2) {
                    
                    System.out.println("Il n'est pas impossible que le FM200 soit sur "+sUSB.portId.getName());
                    gestionnairePortsUSB.setManipulateurPxsFM200(sUSB.portId.getName());
                    
                }

            }

        } catch(IOException e) {

            System.out.println("Erreur de lecture pour "+sUSB.portId.getName());
            e.printStackTrace();

        }

    }
    
}
