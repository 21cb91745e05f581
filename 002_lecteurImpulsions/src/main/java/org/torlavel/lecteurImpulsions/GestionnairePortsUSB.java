/*
 * Runs as a polling thread that opens serial ports and gives each one a data handler. run() first
 * starts the thread of every configured Vxs, the FM200 and the FM300. Then, every ten seconds, it
 * lists the ports RXTX reports and binds forced ports to their preset ManipulateurData. Each free
 * /dev/ttyACM or /dev/ttyUSB port is probed in turn with an Arduino, FM200 and FM300 detector,
 * each at its own speed. listeInterfaceUSB, keyed by port name, is the state shared between that
 * loop and the setManipulateur* methods, which swap a port's probing handler for the real one and
 * mark it identified. Ports that vanish or stop reading are closed and dropped at the end of each
 * pass, so a later pass can probe them again.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ce thread est à la recherche des port USB disponibles. Toutes les dix
 * secondes, il regarde les ports USB libres. Pour tous ports trouvés, il essai
 * de voir qu'elle est le type de carte : Arduino, FM200, FM300 ou autre.
 *
 */
public class GestionnairePortsUSB extends CarteAcquisition {

    /**
     * Open interfaces keyed by port name; while a name is present here, the probing branch of
     * run() skips that port.
     */
    HashMap<String, SimpleInterfaceUSB> listeInterfaceUSB = new HashMap<String, SimpleInterfaceUSB>();
    /**
     * Maps an Arduino board number to the Vxs it feeds; setManipulateurVxsArduino looks up board
     * numbers here, and a non-empty map is what enables the Arduino probe in run().
     */
    HashMap<Integer, List<Vxs>> listeVxsArduino = new HashMap<Integer, List<Vxs>>();
    PxsFM200fdl fm200;
    PxsFM200fdl fm300;
    /**
     * Baud rates used when reopening a port for each probe; the probes run in the order Arduino,
     * then FM200, then FM300.
     */
    static int VITESSE_PORT_ARDUINO = 115200;
    static int VITESSE_PORT_FM200 = 9600;
    static int VITESSE_PORT_FM300 = 57600;
    /**
     * Port names whose handler is fixed by configuration; such ports are opened at 9600 baud with
     * that handler instead of being probed.
     */
    HashMap<String, ManipulateurData> portsForces = new HashMap<String, ManipulateurData>();
    /**
     * Last interface opened for an FM300 probe, checked by the silence watchdog at the end of each
     * pass.
     */
    SimpleInterfaceUSB sUSBFM300 = null;
    /**
     * Milliseconds without a received frame after which the FM300 port is closed.
     */
    final int delaiReceptionMaxFM300 = 30000;

    /**
     * Only ports whose names start with one of these prefixes are probed; forced ports are opened
     * whatever their name.
     */
    public static String[] debutDeNomDePortAutorises = new String[]{"/dev/ttyACM", "/dev/ttyUSB"};

    public GestionnairePortsUSB() {
        this.modeDebug = false;
    }

    public void setFm200(PxsFM200fdl fm200) {
        this.fm200 = fm200;
    }

    public void setFm300(PxsFM200fdl fm300) {
        this.fm300 = fm300;
    }
    
    public void addPortForce(String portCOM, ManipulateurData m) {
        portsForces.put(portCOM, m);
    }

    public void setListeVxsArduino(HashMap<Integer, List<Vxs>> listeVxsArduino) {
        this.listeVxsArduino = listeVxsArduino;
    }

    @Override
    public void run() {

        // Each Vxs, and the FM200 and FM300 below, gets its own thread, started once before
        // polling rather than on every pass.
        for (Integer i : listeVxsArduino.keySet()) {
            for (Vxs v : listeVxsArduino.get(i)) {
                new Thread(v).start();
            }
        }

        if (fm200 != null) {
            new Thread(fm200).start();
        }

        if (fm300 != null) {
            new Thread(fm300).start();
        }

        running = true;
        while (running) {
            debug("Le gestionnaire de port USB tourne");
            // Names seen in this pass, compared at the end against the open interfaces to detect
            // unplugged ports.
            ArrayList<String> portsCOM_branches = new ArrayList<String>();

            Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
            while (thePorts.hasMoreElements()) {
                CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
                portsCOM_branches.add(com.getName());
            }
            // The first enumeration has been consumed, so a fresh one is fetched for the probing
            // loop.
            thePorts = CommPortIdentifier.getPortIdentifiers();
            while (thePorts.hasMoreElements()) {
                CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();

                // A forced port is opened only once, because after this it is in
                // listeInterfaceUSB.
                if (portsForces.containsKey(com.getName()) && !listeInterfaceUSB.containsKey(com.getName())) {
                    SimpleInterfaceUSB ec = new SimpleInterfaceUSB(com, 9600);
                    ec.setManipulateurData(portsForces.get(com.getName()));
                    listeInterfaceUSB.put(com.getName(), ec);
                }

                boolean continuer = false;
                for (String s : debutDeNomDePortAutorises) {
                    if (com.getName().startsWith(s)) {
                        continuer = true;
                    }
                }

                if (continuer) {
                    if (!listeInterfaceUSB.containsKey(com.getName())) {
                        // Ports already owned by some process, including this one, are left alone.
                        if (!com.isCurrentlyOwned()) {
                            System.out.println("Je vois " + com.getName() + " libre.");
                            
                            if (!portsForces.isEmpty()) {
                                
                                // The keys are copied first because the loop below adds entries to
                                // portsForces while iterating.
                                String[] copyKeyset = portsForces.keySet().toArray(new String[portsForces.size()]);

                                for (String s : copyKeyset) {
                                    // Any forced /dev/ttyUSB handler is copied onto this newly
                                    // seen /dev/ttyUSB name. For example, a handler forced on
                                    // /dev/ttyUSB0 is reused for a device now seen as
                                    // /dev/ttyUSB1.
                                    if (s.startsWith("/dev/ttyUSB") && com.getName().startsWith("/dev/ttyUSB")) {
                                        debug("C'est probablement un WMBus, je le réassocie");
                                        portsForces.put(com.getName(), portsForces.get(s));
                                    }
                                }

                                // Skipping here keeps the port out of listeInterfaceUSB, so the
                                // forced-port check at the top of the loop opens it with its
                                // handler on the next pass.
                                if (portsForces.containsKey(com.getName())) {
                                    continue; // seul un port réassocié échappe à la détection
                                }
                            }
                            // Test pour le port usb

                            SimpleInterfaceUSB ec = new SimpleInterfaceUSB(com, VITESSE_PORT_ARDUINO);

                            // Without Arduino boards, ec is never registered and, being
                            // unidentified, falls through to the FM200 and FM300 probes.
                            if (!listeVxsArduino.isEmpty()) {
                                ec.setManipulateurData(new DetecteurArduino(this));
                                listeInterfaceUSB.put(com.getName(), ec);
                                try {
                                    // The detector has five seconds to recognise the board;
                                    // identification is only read from ec after this wait.
                                    Thread.sleep(5000L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                System.out.println("J'ai attendu 5sec");
                            }

                            // Each probe runs only if the previous one did not identify the
                            // device. It closes the previous interface before reopening the port
                            // at its own speed.
                            if (fm200 != null && !ec.isTypeEquipementIdentifie()) {
                                System.out.println("Je n'ai pas reconnu d'arduino, j'arrète " + com.getName());
                                ec.close();
                                System.out.println("\n\n\nJe crée un détecteur de FM200.");
                                ec = new SimpleInterfaceUSB(com, VITESSE_PORT_FM200);
                                ec.setManipulateurData(new DetecteurFM200(this));
                                // Replacing the map entry keeps a single interface per port name.
                                listeInterfaceUSB.put(com.getName(), ec);
                                try {
                                    Thread.sleep(10000L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // If no FM200 was recognised within ten seconds, the port is
                                // released before the FM300 probe.
                                if (!ec.isTypeEquipementIdentifie()) {
                                    ec.close();
                                }
                            }

                            if (fm300 != null && !ec.isTypeEquipementIdentifie()) {
                                ec.close();
                                System.out.println("Je crée un détecteur de FM300.");

                                ec = new SimpleInterfaceUSB(com, VITESSE_PORT_FM300);
                                ec.setManipulateurData(new DetecteurFM300(this));
                                // Remembered so the end-of-pass watchdog can close this port if it
                                // goes silent.
                                sUSBFM300 = ec;
                                listeInterfaceUSB.put(com.getName(), ec);

                                // Two commands, named stop-logging and get-parameters, are sent 50
                                // ms apart. The detector then has 500 ms before the identification
                                // check.
                                byte[] commandeStopLogging = new byte[]{(byte) 0x01, (byte) 0x0B};
                                byte[] commandeGetParam = new byte[]{(byte) 0x01, (byte) 0x02};

                                try {
                                    ec.getOutputStream().write(commandeStopLogging);
                                    ec.getOutputStream().flush();

                                    Thread.sleep(50);

                                    ec.getOutputStream().write(commandeGetParam);
                                    ec.getOutputStream().flush();
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!ec.isTypeEquipementIdentifie()) {
                                    ec.close();
                                }
                            }
                        }
                    }
                }
            }

            // The keys are copied because entries are removed while iterating.
            String[] c = listeInterfaceUSB.keySet().toArray(new String[listeInterfaceUSB.size()]);
            for (String s : c) {
                // Un port que nous tenons ouvert est verrouillé et RXTX ne le liste plus : il a disparu si son fichier n'existe plus.
                if (!portsCOM_branches.contains(s) && !new java.io.File(s).exists()) {
                    System.out.printf("Oulà oulà, %s a disparu, je l'arrete\n", s);
                    listeInterfaceUSB.get(s).close();
                    listeInterfaceUSB.remove(s);
                }
                // Any interface that is no longer reading is also closed and removed, which frees
                // the name for probing on a later pass. The containsKey test skips a port just
                // removed above.
                if (listeInterfaceUSB.containsKey(s) && !listeInterfaceUSB.get(s).isLectureEnCours()) {
                    listeInterfaceUSB.get(s).close();
                    listeInterfaceUSB.remove(s);
                }
            }

            if (portsCOM_branches.size() == 0) {
                debug("Je ne vois aucune carte.");
            } else {
                debug("Liste des cartes reconnu :");
                for (String s : portsCOM_branches) {
                    debug(s);
                }
            }

            // sécurité pour le FM300 : coupe le port s'il ne communique plus
            if (sUSBFM300 != null) {
                // Example: with the last frame at 1 000 000 ms, at 1 030 001 ms the sum 1 030 000
                // is below the current time, so the port is closed.
                if (sUSBFM300.getDerniereTrameRecue() + delaiReceptionMaxFM300 < System.currentTimeMillis()) {
                    System.out.println("Le FM300 n'a pas communiqué depuis 30secs, dans le doute je coupe");
                    sUSBFM300.close();
                }

            }

            try {
                // Ten-second pause between passes; an interrupt is only logged, and the loop goes
                // on while running is true.
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                Logger.getLogger(GestionnairePortsUSB.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Reached once arreterEcoute has cleared running; every interface still in the map is
        // closed on the way out.
        for (SimpleInterfaceUSB e : listeInterfaceUSB.values()) {
            e.close();
        }

    }

    @Override
    Collection<Vxs> getVxs() {
        // Gathers the Vxs of every Arduino board, plus the FM200 and FM300 when they are set,
        // skipping nulls.
        ArrayList<Vxs> a = new ArrayList<Vxs>();
        for (List<Vxs> l : listeVxsArduino.values()) {
            a.addAll(l);
        }
        for (Vxs v : new Vxs[]{fm200, fm300}) {
            if (v != null) {
                a.add(v);
            }
        }
        return a;
    }

    @Override
    public void add(Txs p) {
        // Points are only supplied through setListeVxsArduino, setFm200 and setFm300; both add
        // overloads always throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void add(Vxs p) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean doitEcouterqqChose() {
        // True as soon as at least one source is configured, so a manager with nothing to watch
        // can be recognised.
        return fm200 != null
                || fm300 != null
                || !listeVxsArduino.isEmpty()
                || !portsForces.isEmpty();
    }

    @Override
    public void arreterEcoute() {
        // Stops every point and closes every open interface, then clears running, so run() leaves
        // its loop after its current sleep.
        for (Integer i : listeVxsArduino.keySet()) {
            for (Vxs v : listeVxsArduino.get(i)) {
                v.arreter();
            }
        }

        if (fm200 != null) {
            fm200.arreter();
        }

        if (fm300 != null) {
            fm300.arreter();
        }

        for (SimpleInterfaceUSB e : listeInterfaceUSB.values()) {
            e.close();
        }

        running = false;
    }

    public void setManipulateurVxsArduino(String portCom, int numCarteArduino) {
        // There are three cases. A known board with points gets a ManipulateurVxsArduino over its
        // list, a known board with an empty list gets nothing, and an unknown board gets a
        // ManipulateurInactif. Ports absent from listeInterfaceUSB are ignored.
        if (listeVxsArduino.containsKey(numCarteArduino)) {
            if (listeVxsArduino.get(numCarteArduino).isEmpty()) {
                System.out.println("Aucun idpointmes à configurer pour la carte " + numCarteArduino);
            } else {
                if (listeInterfaceUSB.containsKey(portCom)) {
                    SimpleInterfaceUSB e = listeInterfaceUSB.get(portCom);
                    // Marking the interface identified during a probe wait makes run() keep it and
                    // skip the remaining probes for this port.
                    e.setTypeEquipementIdentifie(true);
                    e.setManipulateurData(new ManipulateurVxsArduino(listeVxsArduino.get(numCarteArduino)));
                }
            }
        } else {
            System.out.println("Aucun idpointmes à configurer pour la carte " + numCarteArduino);

            if (listeInterfaceUSB.containsKey(portCom)) {
                SimpleInterfaceUSB e = listeInterfaceUSB.get(portCom);
                e.setTypeEquipementIdentifie(true);
                e.setManipulateurData(new ManipulateurInactif());
            }
        }
    }

    /**
     * Generic form of the callbacks: if the port is registered, it is marked identified and given
     * the handler passed in.
     */
    public void setManipulateurData(ManipulateurData man, String portCom) {
        if (listeInterfaceUSB.containsKey(portCom)) {
            SimpleInterfaceUSB e = listeInterfaceUSB.get(portCom);
            e.setTypeEquipementIdentifie(true);
            e.setManipulateurData(man);
        }
    }

    /**
     * Installs a ManipulateurPxsFM200 over the configured fm200; when fm200 is null, only a
     * message is printed and the port keeps its handler.
     */
    public void setManipulateurPxsFM200(String portCom) {
        if (fm200 != null) {
            SimpleInterfaceUSB e = listeInterfaceUSB.get(portCom);
            e.setTypeEquipementIdentifie(true);
            e.setManipulateurData(new ManipulateurPxsFM200(fm200));
        } else {
            System.out.println("Je n'ai pas de FM200FDL configuré.");
        }
    }

    /**
     * Overwrites fixed fields of tabParam in place, then sends it back to the device. tabParam
     * must hold at least 29 bytes, since index 28 is written.
     */
    public void setManipulateurPxsFM300(String portCom, byte[] tabParam) {
        if (fm300 != null) {
            SimpleInterfaceUSB e = listeInterfaceUSB.get(portCom);
            e.setTypeEquipementIdentifie(true);

            ManipulateurPxsFM300 manip = new ManipulateurPxsFM300(fm300);
            manip.setPasMesure(15.625);

            // Configuration pas de mesure
            tabParam[0] = (byte) 0x01;
            tabParam[1] = (byte) 0x03;
            // Configuration TOR
            tabParam[6] = (byte) 0x81;
            tabParam[7] = (byte) 0x00;
            tabParam[8] = (byte) 30; // Temps de seuil
            tabParam[9] = (byte) 0x00;
            tabParam[10] = (byte) 0x01; // Temps de reset
            tabParam[11] = (byte) 0x00;
            tabParam[12] = (byte) 0x01; // Action TOR
            // Configuration compteur M2
            tabParam[17] = (byte) 0x00;
            // Configuration pulse
            tabParam[18] = (byte) 0x00; // Front montant/descendant
            tabParam[19] = (byte) 0x00;
            tabParam[20] = (byte) 0x00; // Temps de seuil
            // Configuration compteur M1
            tabParam[27] = (byte) 0x01;
            tabParam[28] = (byte) 0x01;

            e.setManipulateurData(manip);

            final byte[] commandeStopDataLogging = new byte[]{(byte) 0x01, (byte) 0x0B};
            final byte[] commandeDataLogging = new byte[]{(byte) 0x01, (byte) 0x0A};

            // The sequence sleeps six seconds in all (500 + 5000 + 500 ms), so it runs on its own
            // thread. Its order is the stop-logging bytes, the 0x01 0x07 command, the parameter
            // block, then the data-logging bytes.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        e.getOutputStream().write(commandeStopDataLogging);
                        e.getOutputStream().flush();

                        Thread.sleep(500);

                        e.getOutputStream().write(new byte[]{(byte) 0x01, (byte) 0x07});
                        e.getOutputStream().flush();
                        Thread.sleep(5000);

                        e.getOutputStream().write(tabParam);
                        e.getOutputStream().flush();

                        Thread.sleep(500);

                        e.getOutputStream().write(commandeDataLogging);
                        e.getOutputStream().flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                }
            }).start();

        } else {
            System.out.println("Je n'ai pas de FM300 configuré.");
        }
    }

    @Override
    public String getNom() {
        return "GestionnairePortsUSB";
    }

}
