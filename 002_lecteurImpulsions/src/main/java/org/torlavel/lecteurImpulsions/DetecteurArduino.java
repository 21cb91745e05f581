/*
 * Identifies an Arduino board on a USB serial interface from a line starting with e0:# and two
 * digits. It then marks the interface identified and has the port manager attach the board handler
 * for that board number. Nothing is read until more than 3 bytes are available.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetecteurArduino extends ManipulateurData {
    
    GestionnairePortsUSB gestionnairePortsUSB;
    BufferedReader in; // garde ce qu'il a lu d'avance pour l'événement suivant
    
    public DetecteurArduino(GestionnairePortsUSB gestionnairePortsUSB) {

        this.gestionnairePortsUSB = gestionnairePortsUSB;

    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {

        try {
            
            InputStream is = sUSB.getInputStream();

            // Le probleme et que le end of line (e0:#18\r\n) fait 8 bytes.
            // Si on arrive à lire 8 bytes c'est qu'on est chanceux sinon il 
            // faut parfois 2 lectures
            if(is != null && is.available() > 3) {

                // Created on first use only; readLine may block until the line end arrives.
                if (in == null) in = new BufferedReader(new InputStreamReader(is));
                String lecture = in.readLine();

                System.out.printf("Detecteur arduino " + sUSB.portId.getName() + " lit %s \n", lecture);
        
                // Matches at the line start only: "e0:#18" yields board 18, while "e0:#7" does not
                // match.
                Pattern p = Pattern.compile("^e0:#(\\d\\d)");
                Matcher m = p.matcher(lecture);
                
                if(m.find()) {
                    
                    int numCarteArduino = Integer.parseInt(m.group(1));
                    
                    System.out.println("Je trouve la carte arduino "+ numCarteArduino +" sur "+sUSB.portId.getName());
                    
                    sUSB.setTypeEquipementIdentifie(true);
                    gestionnairePortsUSB.setManipulateurVxsArduino(sUSB.portId.getName(),numCarteArduino);
                    
                }
                
            }

        } catch(IOException e) {

            System.out.println("Erreur de lecture pour "+sUSB.portId.getName());
            e.printStackTrace();

        }

    }
    
}
