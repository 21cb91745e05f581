/*
 * Watches a USB serial interface for the byte pair ff 03. Once the pair is seen, it installs a
 * ManipulateurAmberWMBUS, given the radio points list, as the handler for that port. Bytes are
 * read in chunks of up to 255, logged as hex, and matched one by one. The match position is a
 * field, so a pair split across two reads or calls is still found.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DetecteurAmber extends ManipulateurData {
    
    GestionnairePortsUSB gestionnairePortsUSB;
    int [] pattern2find = {0xff,0x03};
    int indexRecherche = 0;
    List<VxsImpulsionsRadio> listeWmbus;
    
    public DetecteurAmber(GestionnairePortsUSB gestionnairePortsUSB,List<VxsImpulsionsRadio> listeWmbus) {

        this.gestionnairePortsUSB = gestionnairePortsUSB;
        this.listeWmbus = listeWmbus;
        this.modeDebug = false;

    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {

        try {

            InputStream is = sUSB.getInputStream();
            byte[] readBuffer = new byte[255];
            int numBytes;
            
            while(is.available() > 0) {
                
                numBytes = is.read(readBuffer);

                debug("DetecteurAmber, Je reçois "+numBytes+" octets :");
                
                String chaine="";
                String s;

                for(int i = 0; i<numBytes; i++) {
                    
                    s = Integer.toHexString(readBuffer[i]&0xff);
                    // Each byte is masked to 0..255 and padded to two hex digits, e.g. 0x0a
                    // becomes "0a ".
                    chaine+=(s.length() < 2 ? "0" : "") + s+" ";
                    
                }

                debug(chaine);

                

                for(int i = 0; i<numBytes; i++) {

                    // indexRecherche is always 0 or 1 when tested here, since reaching the full
                    // length resets it below. Any mismatch restarts the search at the first
                    // pattern byte.
                    if((readBuffer[i]&0xff) == pattern2find[indexRecherche] && indexRecherche < pattern2find.length) {

                        indexRecherche++;

                    } else {

                        indexRecherche = 0;

                    }

                    if(indexRecherche > pattern2find.length) {

                        indexRecherche = 0;

                    }
                    
                    if(indexRecherche == pattern2find.length) {

                        System.out.println("Je détecte un WmBus sur "+sUSB.portId.getName());
                        
                        ManipulateurAmberWMBUS m = new ManipulateurAmberWMBUS(gestionnairePortsUSB.modeDebug);
                        m.setVxsRadio(listeWmbus);
                        
                        this.gestionnairePortsUSB.setManipulateurData(m,sUSB.portId.getName());
                        indexRecherche = 0;
                        // Ends the scan of this chunk; the outer loop still reads any further
                        // available bytes.
                        i = numBytes;

                    }

                }

            }
                

        } catch(IOException e) {

            System.out.println("Erreur de lecture pour "+sUSB.portId.getName());
            System.out.println("Je le ferme.");

            // A read failure closes the interface.
            sUSB.close();
            e.printStackTrace();

        }

    }

}
