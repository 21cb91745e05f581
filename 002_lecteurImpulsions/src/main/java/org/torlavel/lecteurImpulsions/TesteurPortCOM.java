/*
 * Probes one serial port on its own thread. run opens the port in 8N1 at the given speed,
 * registers this object for data events, and waits up to 5 s in 100 ms steps. Each event reads one
 * line through an ISO-8859-1 reader and sets chaineReconnue when the line starts with the expected
 * prefix, which ends the wait. The port is closed in finally, so it is released whether or not the
 * prefix was seen, and callers read the result through isChaineReconnue.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Teste un port COM à une vitesse donnée (8N1) pour essayer d'y reconnaitre
 * une chaine commençant par un début attendu.
 *
 */
public class TesteurPortCOM extends Thread implements SerialPortEventListener {

    CommPortIdentifier portId;
    String debut2chaineAreconnaitre;
    /**
     * Written by the event thread and polled by run.
     */
    boolean chaineReconnue = false;
    int vitesse;
    BufferedReader fluxLecture = null;
    /**
     * Cleared by serialEvent when the port reports the nativeavailable error, which stops the
     * wait.
     */
    boolean running = true;
    SerialPort serialPort = null;
    String descriptionType;

    /**
     * Hides the no-argument form, so every tester is given a port, a prefix and a speed.
     */
    private TesteurPortCOM() {
    }

    public TesteurPortCOM(CommPortIdentifier port2test, String debut2chaineAreconnaitre, int vitesse, String descriptionType) {
        this.portId = port2test;
        this.debut2chaineAreconnaitre = debut2chaineAreconnaitre;
        this.vitesse = vitesse;
        this.descriptionType = descriptionType;
    }

    public void closePort() {
        System.out.println("Testeur de port com dit : closing " + this.portId.getName());

        // Closing the reader and the port can block, so it runs on a helper thread and the caller
        // waits at most 2 s.
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    // Both are checked because closePort also runs when the port was already owned
                    // or failed to open.
                    if (fluxLecture != null) {
                        fluxLecture.close();
                    }
                    if (serialPort != null) {
                        serialPort.removeEventListener();
                        serialPort.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        };

        t.start();

        try {
            t.join(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        System.out.println("Je commence le test pour " + descriptionType + " avec " + portId.getName());
        // Called before any port access in this run.
        GestionnaireConfig.getRXTXDriver();
        long timeDeb = System.currentTimeMillis();
        // Reset so that, if opening fails, closePort does not close a port left from an earlier
        // run.
        serialPort = null;

        try {
            // An owned port is left alone, and chaineReconnue stays false.
            if (portId.isCurrentlyOwned()) {
                System.out.println("Le port est déja utilisé ... aïe.");
            } else {

                serialPort = (SerialPort) portId.open("ModeEvenement", 500);

                fluxLecture = new BufferedReader(new InputStreamReader(serialPort.getInputStream(), "ISO-8859-1"));
                // Clears any earlier listener, since a port accepts one listener and a second
                // addEventListener throws TooManyListenersException.
                serialPort.removeEventListener();
                serialPort.addEventListener(this);

                // Reads return after 150 ms without data instead of blocking indefinitely.
                serialPort.enableReceiveTimeout(150);
                serialPort.enableReceiveThreshold(0);

                serialPort.notifyOnDataAvailable(true);

                serialPort.setSerialPortParams(vitesse,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);

                // Example: if the prefix arrives after 1.2 s, the loop exits on its next 100 ms
                // check; with no match, it gives up once 5000 ms have passed since timeDeb, which
                // was taken before the port was opened.
                while (running && !chaineReconnue && (System.currentTimeMillis() - timeDeb < 5000)) {
                    try {
                        sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                if (chaineReconnue) {
                    System.out.println("Je trouve " + descriptionType + " sur " + portId.getName());
                } else {
                    System.out.println("Je ne trouve pas " + descriptionType + " sur " + portId.getName());
                }
            }
        } catch (PortInUseException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (TooManyListenersException ex) {
            ex.printStackTrace();
        } catch (UnsupportedCommOperationException ex) {
            ex.printStackTrace();
        } finally {
            closePort();
        }
    }

    public boolean isChaineReconnue() {
        return chaineReconnue;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            //Gestion du mode evenement
            case SerialPortEvent.DATA_AVAILABLE:
                String lecture = null;

                try {
                    lecture = fluxLecture.readLine();
                    if (!lecture.isEmpty()) {

                        // Only the start of the line is compared: a prefix "AB" matches "ABC 12"
                        // but not " ABC".
                        if (lecture.startsWith(debut2chaineAreconnaitre)) {
                            System.out.println("Je trouve la chaine \"" + debut2chaineAreconnaitre + "\" dans \"" + lecture + "\" pour " + portId.getName());
                            chaineReconnue = true;
                        } else {
                            System.out.println("Je lis \"" + lecture + "\" mais ça ne me dis rien.");
                        }
                    }
                } catch (IOException e) {
                    // This error ends the test early; read timeouts that report zero bytes are
                    // ignored, and any other error is logged.
                    if (e.getMessage().contains("nativeavailable")) {
                        running = false;
                    } else if (!e.getMessage().contains("returned zero bytes")) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
                    }
                }
                break;
            default:
                System.out.println("Je suis là !!! :P");
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closePort();
    }
}
