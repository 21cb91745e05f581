/*
 * Connects one serial port to a ManipulateurData. Setting the handler opens the port at the given
 * speed in 8N1. Each data-available event then records its time and hands this object to the
 * handler, which reads through getInputStream. close shuts the input stream first, then the port
 * from a helper thread with a bounded wait. derniereTrameRecue lets callers measure how long the
 * port has been silent.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * SimpleInterfaceUSB Une interface entre un SerialPort et le
 * ManipulateurData qui va recuperer ... et traiter les données.
 *
 */
public class SimpleInterfaceUSB implements SerialPortEventListener {

    public CommPortIdentifier portId;
    SerialPort serialPort;
    int vitesse = 9600;
    private OutputStream outputStream;
    private InputStream inputStream;
    private boolean lectureEnCours = false;
    private ManipulateurData manipulateurData;
    private boolean typeEquipementIdentifie = false;
    /**
     * Set at construction, so silence is measured from creation until the first data event
     * arrives.
     */
    private long derniereTrameRecue = -1L;

    public SimpleInterfaceUSB(CommPortIdentifier portId, int vitesse) {
        super();
        this.portId = portId;
        this.vitesse = vitesse;
        derniereTrameRecue = System.currentTimeMillis();
    }

    /**
     * @param manip le ManipulateurData a utiliser
     */
    public void setManipulateurData(ManipulateurData manip) {
        // Assigned before the port opens, so the first data events already find the handler.
        manipulateurData = manip;

        // Only a call made while not listening opens the port; after a failed open the flag stays
        // false and the next call tries again.
        if (!lectureEnCours) {
            demarrerEcoute();
        }

    }

    public boolean isTypeEquipementIdentifie() {
        return typeEquipementIdentifie;
    }

    public void setTypeEquipementIdentifie(boolean typeEquipementIdentifie) {
        this.typeEquipementIdentifie = typeEquipementIdentifie;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    private void demarrerEcoute() {
        try {
            // The owner name is prefixed with lectImp_, and open waits up to 500 ms for the port.
            serialPort = (SerialPort) portId.open("lectImp_" + portId.getName(), 500);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();

            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);

            serialPort.setSerialPortParams(vitesse,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            System.out.println("SimpInterUSB : Je démarre l'écoute sur " + portId.getName() + " vitesse " + vitesse);
            // Reached only when every step above succeeded; any caught exception leaves the flag
            // false.
            lectureEnCours = true;
        } catch (PortInUseException e) {
            System.out.println("Port " + portId.getName() + " in use.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        } catch( TooManyListenersException ex ){
            ex.printStackTrace();
        }

    }

    void close() {

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On utilise un thread externe pour fermer le SerialPort, avec une attente limitée
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    serialPort.removeEventListener();
                    serialPort.close();
                    System.out.println(serialPort.getName() + " arrêté.");
                } catch (NullPointerException nex) {
                    System.out.println("Je catch une erreur lors de la fermeture de " + portId.getName());
                }
            }
        });
        t.start();
        try {
            t.join(10000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // Cleared even if the closing thread is still running after the wait.
        lectureEnCours = false;
    }

    public boolean isLectureEnCours() {
        return lectureEnCours;
    }

    public long getDerniereTrameRecue() {
        return derniereTrameRecue;
    }

    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                derniereTrameRecue = System.currentTimeMillis();
                // The handler runs on the thread that delivered the event.
                manipulateurData.traitementData(this);

                break;
            default:
                System.out.println("Je suis là !!! :P " + event.toString() + " " + event.getEventType());
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }
}
