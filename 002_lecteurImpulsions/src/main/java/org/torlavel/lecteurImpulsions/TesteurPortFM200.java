/*
 * Probes one serial port, on its own thread, to see whether an FM200 device answers. run opens the
 * port at the given speed and registers this object as the port's event listener. It waits 500 ms,
 * sends a single 0x01 byte, then polls every 100 ms until serialEvent has recognised a reply,
 * running is false, or 30 s have passed since run started. serialEvent reads the incoming bytes,
 * sets the flag that isChaineReconnue returns, and answers each batch with the request from
 * ecrireDemande. Whatever the outcome, run ends by calling closePort.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

public class TesteurPortFM200 extends Thread implements SerialPortEventListener {

    CommPortIdentifier portId;
    int vitesse;
    /**
     * Set only by serialEvent, on the port's event thread, and read by the wait loop in run and by
     * isChaineReconnue; it is never set back to false.
     */
    boolean fm200reconnu = false;
    InputStream fluxLecture = null;
    BufferedOutputStream fluxEcriture = null;
    /**
     * Starts true and nothing shown here clears it; the wait loop in run stops early once it is
     * false.
     */
    boolean running = true;
    SerialPort serialPort = null;

    private TesteurPortFM200() {
    }

    public TesteurPortFM200(CommPortIdentifier port2test, int vitesse) {
        this.portId = port2test;
        this.vitesse = vitesse;
    }

    /**
     * Closes the streams and the port on a helper thread, waits up to 2 s for it, then sleeps
     * another 2 s. Fields that were never set are still null and are skipped, so this also works
     * after a failed or skipped open.
     */
    public void closePort() {
        System.out.println("Closing: " + portId.getName());

        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    if (fluxLecture != null) {
                        fluxLecture.close();
                    }
                    if (fluxEcriture != null) {
                        fluxEcriture.close();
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
        // on essaye d'attendre 2 secondes la fin de la fermeture
        try {
            // join(2000) returns after 2 s even if the close is still blocked; the helper thread
            // is then left running.
            t.join(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // puis on attend encore 2 secondes
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ie) {
        }
    }

    @Override
    public void run() {
        System.out.println("Hop je commence le test FM200 avec " + portId.getName());

        // chargement du driver RXTX
        GestionnaireConfig.getRXTXDriver();

        // Taken before the port is opened, so the 30 s limit also covers the open timeout and the
        // 500 ms pause.
        long timeDeb = System.currentTimeMillis();
        try {
            // An owned port is not probed, but finally still calls closePort.
            if (portId.isCurrentlyOwned()) {
                System.out.println("Le port est déja utilisé ... aïe.");
            } else {
                // Waits up to 500 ms for ownership and throws PortInUseException if it is not
                // obtained.
                serialPort = (SerialPort) portId.open("ModeEvenement", 500);
                // Open serial port
                fluxLecture = serialPort.getInputStream();
                fluxEcriture = new BufferedOutputStream(serialPort.getOutputStream());
                // Clears any earlier listener first, because addEventListener throws
                // TooManyListenersException when one is already registered.
                serialPort.removeEventListener();
                serialPort.addEventListener(this);

                serialPort.enableReceiveTimeout(150);
                // on demande à être notifié dès qu'on a reçu le premier octet
                serialPort.enableReceiveThreshold(0);
                serialPort.notifyOnDataAvailable(true);
                serialPort.setSerialPortParams(vitesse,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);

                //on commence par attendre 500ms
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // on envoie 1 pour déclencher
                fluxEcriture.write(0x01);
                // The output stream is buffered, so without this flush the trigger byte could stay
                // in the buffer.
                fluxEcriture.flush();


                // on attends que la réponse soit arrivée
                while (running && !fm200reconnu
                        && (System.currentTimeMillis() - timeDeb) < 30000) {
                    try {
                        sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Each return in this try still runs finally, so the port is closed on success, on a
            // busy port and after every caught exception.
            return;
        } catch (PortInUseException ex) {
            ex.printStackTrace();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } catch (TooManyListenersException ex) {
            ex.printStackTrace();
            return;
        } catch (UnsupportedCommOperationException ex) {
            ex.printStackTrace();
            return;
        } finally {
            closePort();
        }
    }

    public boolean isChaineReconnue() {
        return fm200reconnu;
    }

    /**
     * Sends the fixed bytes 01 03 00 1A 00 01 and flushes; an IOException is only printed.
     */
    public void ecrireDemande() {
        try {
            fluxEcriture.write(0x01);
            fluxEcriture.write(0x03);
            fluxEcriture.write(0x00);
            fluxEcriture.write(0x1A);
            fluxEcriture.write(0x00);
            fluxEcriture.write(0x01);
            fluxEcriture.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                // la réponse octet de début 03 03 01
                byte[] readBuffer = new byte[20];
                try {
                    // Drains the input in chunks of at most 20 bytes and tests each chunk on its
                    // own, so a match needs one chunk of at least 3 bytes that starts with 01 or
                    // with 03 03 01.
                    while (fluxLecture.available() > 0) {
                        int numBytes = fluxLecture.read(readBuffer);
                        // le premier octet est 01 car c'est un prox
                        // par prudence, je supporte au cas ou la box serait la passerelle
                        if (numBytes > 2 && (readBuffer[0] == 0x01
                                || (readBuffer[0] == 0x03 && readBuffer[1] == 0x03 && readBuffer[2] == 0x01))) {
                            fm200reconnu = true;
                        }
                    }
                    // Sent once per DATA_AVAILABLE event, whether or not the reply was recognised.
                    ecrireDemande();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Other event types are only logged; run enables only data-available notification.
                System.out.println("Je suis là !!! :P");
                break;
        }
    }
}
