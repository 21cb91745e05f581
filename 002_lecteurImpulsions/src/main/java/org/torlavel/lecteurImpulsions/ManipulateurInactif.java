package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manipulateur des données, pour les stations inactives
 *
 */
public class ManipulateurInactif extends ManipulateurData {

    /**
     * Drains the stream without reading its content. Nothing is skipped until more than 3 bytes
     * are waiting, and at most 100 are skipped per call.
     */
    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        try {
            InputStream is = sUSB.getInputStream();
            if (is != null && is.available() > 3) {
                // on se contente de skiper les octects.
                is.skip(100);
            }
        } catch (IOException ex) {
            // Any read error is treated as an unplugged device and closes the port.
            System.out.println("Débranchement de " + sUSB.portId.getName());
            sUSB.close();

        }

    }

}
