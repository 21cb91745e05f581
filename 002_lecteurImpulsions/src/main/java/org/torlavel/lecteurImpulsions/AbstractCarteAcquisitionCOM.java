/*
 * Base for acquisition boards reached through a serial port with RXTX. A subclass sets portId,
 * vitessePortCom and its Vxs entries, then the thread's run opens the port and registers this
 * object as event listener so incoming data arrives through serialEvent. It also starts one thread
 * per Vxs, then idles until arreterEcoute clears running, after which closePort releases the
 * reader and the port. Static helpers list serial ports that have no owner and are not guessed,
 * from the system log, to belong to a GSM modem.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCarteAcquisitionCOM extends CarteAcquisition implements SerialPortEventListener {

    /**
     * Chosen by the subclass before the thread starts; demarrerEcoute and closePort both read it.
     */
    protected CommPortIdentifier portId;
    protected SerialPort serialPort;
    protected BufferedReader fluxLecture;
    protected BufferedWriter fluxEcriture;
    /**
     * Vxs entries keyed by name; a TreeMap, so iteration follows key order.
     */
    TreeMap<String, Vxs> listeVxs = new TreeMap<String, Vxs>();
    int vitessePortCom;    // La vitesse du port COM a utiliser

    // Parcourt le syslog pour deviner les ports ttyUSB occupes par un modem GSM
    static ArrayList<String> chercherPortsModem() {
        // Only "attached to" lines add entries and at most two are kept, the most recent:
        // attaching ttyUSB0, ttyUSB1, then ttyUSB2 leaves [/dev/ttyUSB1, /dev/ttyUSB2].
        ArrayList<String> portsModem = new ArrayList<String>();
        try {
            BufferedReader buf = new BufferedReader(new FileReader(new File("/var/log/syslog")));
            String line;
            // Motif a chercher dans le syslog
            Pattern p = Pattern.compile("GSM modem.+([(disconnected from)|(attached to)]+)\\s{1}((ttyUSB\\d))$");

            while ((line = buf.readLine()) != null) {
                Matcher m = p.matcher(line.trim());
                // Un redemarrage de la machine remet la liste a zero
                if (line.contains("BIOS-provided physical RAM map:")) {
                    portsModem.clear();
                    continue;
                }
                if (m.find()) {
                    String port = "/dev/" + m.group(2);
                    if (m.group(0).contains("attached to") && !portsModem.contains(port)) {
                        while (portsModem.size() > 1) {
                            portsModem.remove(0);
                        }
                        portsModem.add(port);
                    }
                    if (m.group(0).contains("disconnected from")) {
                        // A later disconnection line for the same device drops it again, so only
                        // ports still attached at the end of the log remain.
                        portsModem.remove(port);
                    }

                }
            }
        } catch (FileNotFoundException ex) {
            // A missing log file is only logged, and the method then returns an empty list.
            Logger.getLogger("org.torlavel").log(Level.WARNING, ex.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return portsModem;
    }

    @Override
    public void arreterEcoute() {
        super.arreterEcoute();
        if (serialPort != null) {
            serialPort.close();
        }
    }

    public static HashSet<CommPortIdentifier> getAvailableSerialPorts() {
        ArrayList<String> portModems = chercherPortsModem();
        if (!portModems.isEmpty()) {
            Logger.getLogger("org.torlavel").log(Level.INFO, "Je pense que le modem occupe les ports : " + portModems);
        }
        HashSet<CommPortIdentifier> h = new HashSet<CommPortIdentifier>();
        Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
        try {
            Launcher.attacheFileLogger();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        while (thePorts.hasMoreElements()) {
            CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
            // Les ports occupes par le modem sont ignores
            if (!portModems.contains(com.getName())) {
                // Only PORT_SERIAL identifiers are considered; other types fall through the switch
                // and are not added.
                switch (com.getPortType()) {
                    case CommPortIdentifier.PORT_SERIAL:
                        try {
                            // A port with a current owner is already opened by some application,
                            // so it is reported and skipped.
                            if (com.getCurrentOwner() == null){
                                h.add(com);
                            } else {
                                Logger.getLogger("org.torlavel").log(Level.INFO, com.getName() + " est occupé par " + com.getCurrentOwner());
                            }
                        } catch (Exception e) {
                            Logger.getLogger("org.torlavel").log(Level.SEVERE, "Failed to open port " + com.getName());
                            e.printStackTrace();
                        }
                }
            }
        }
        return h;
    }

    protected void recupererLesFlux() {
        try {
            // ISO-8859-1 maps each byte to one char, so any byte the board sends decodes without
            // error.
            fluxLecture = new BufferedReader(new InputStreamReader(serialPort.getInputStream(), "ISO-8859-1"));
        } catch (IOException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }
    }

    protected void demarrerEcoute() {
        GestionnaireConfig.getRXTXDriver();
        if (portId == null) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, "Erreur : mon port est null !?!");
        } else {
            try {
                System.out.println("=> Je vais ouvrir le port " + portId.getName() + " pour " + getNom());
                // "ModeEvenement" is the owner name that other applications see through
                // getCurrentOwner.
                serialPort = (SerialPort) portId.open("ModeEvenement", 500);		// Attends 500 ms si le port est occupé
                recupererLesFlux();

                // The streams are fetched before the listener is added, so fluxLecture already
                // exists when the first serialEvent arrives.
                serialPort.addEventListener(this);
                serialPort.notifyOnDataAvailable(true);
                // Line format is vitessePortCom baud, 8 data bits, 1 stop bit, no parity.
                serialPort.setSerialPortParams(vitessePortCom, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (PortInUseException e) {
                // Failures here are only logged; execution still goes on to start the Vxs threads.
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            } catch (TooManyListenersException e) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            } catch (UnsupportedCommOperationException e) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            }

            debug("port ouvert, attente de lecture");

            // On lance les threads qui vont initier les modules
            for (Vxs v : getVxs()) {
                new Thread(v).start();
            }
        }
    }

    @Override
    public abstract String getNom();

    @Override
    public boolean doitEcouterqqChose() {
        return listeVxs.size() > 0;
    }

    @Override
    public void run() {
        debug("je demarre");
        // running must be true before the loop; arreterEcoute sets it false, which ends the 500 ms
        // polling loop and leads to closePort.
        running = true;
        demarrerEcoute();
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            }
        }
        closePort();
    }

    protected void closePort() {
        System.out.println(getNom() + ", Closing: " + portId.getName());
        // Closing runs on a separate thread and the caller waits at most 2000 ms on it, so a close
        // that blocks cannot hold this thread longer than that.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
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

    public CommPortIdentifier getPortId() {
        return portId;
    }
}
