package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cette classe repère une carte arduino qui s'annonce par une ligne "e0:#NN",
 * NN étant le numéro de la carte, puis lui fait envoyer ses points.
 */
public class PortInitializer extends ReaderHandler {


    PortManager portManager;
    BufferedReader reader; // keeps what it read ahead for the next event

    public PortInitializer(PortManager portManager) {
        super();
        this.portManager = portManager;
    }

    @Override
    public void handleData  (SerialConnection port) {
            try {
                InputStream input = port.getInputStream();

                // Waits until more than 3 bytes are buffered. readLine still blocks until the end
                // of the line arrives.
                if ( input == null || input.available() <= 3 ) return;
                // The reader wraps the stream of the first port seen, so one instance serves only
                // one port.
                if ( reader == null ) reader = new BufferedReader(new InputStreamReader(input));
                String line = reader.readLine();
                System.out.printf("Detecteur arduino "+port.portId.getName() +" lit %s \n", line);
                // Anchored at the line start with exactly two digits: "e0:#07" gives card 7,
                // "e0:#7" does not match.
                Pattern pattern = Pattern.compile("^e0:#(\\d\\d)");
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    int code = Integer.parseInt(m.group(1));
                    System.out.println("Je trouve la carte arduino "+ (code)+" sur "+port.portId.getName());
                    // The port is marked ready before the card is asked for its points.
                    port.setReady(true);
                    portManager.sendPointsToCard(port.portId.getName(), code);

                }
            } catch (IOException e) {
                    System.out.println("Erreur de lecture pour " + port.portId.getName());
                    e.printStackTrace();
                }
    }
}
