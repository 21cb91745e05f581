/*
 * Serial board that finds its port by probing each candidate in turn, then speaks a line protocol.
 * When the board sends a line starting with "e0:", it is answered with the comma-joined names of
 * its Vxs entries. Any other "name:value" line is routed to the entry of that name through
 * traiteRetour. Only VxsCarteAcquisitionCOM entries are accepted, keyed by getNomValeur. Probing
 * happens in the constructor, so construction can take up to 7000 ms per candidate port.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CarteAcquisitionArduino extends AbstractCarteAcquisitionCOM {

    int numCarte = 0;

    /**
     * Instancie une nouvelle carte Pour cela il faut lui donner un numero, une
     * liste de passerelles et une liste de ports possibles
     */
    public CarteAcquisitionArduino(int numCarte, List<Vxs> vxsArduino, Collection<CommPortIdentifier> portPossibles) {
        // 115200 baud is used both for probing and for opening the port.
        vitessePortCom = 115200;	// Pour l'instant une vitesse constante pour le port com...
        modeDebug = false;

        this.numCarte = numCarte;
        for (Vxs v : vxsArduino) {
            this.add(v);
        }

        // Ports are probed only when at least one entry was accepted; otherwise portId stays null
        // and doitEcouterqqChose returns false.
        if (!listeVxs.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("On me demande de chercher dans ");
            for (CommPortIdentifier c : portPossibles) {
                sb.append(c.getName()).append(",");
            }
            debug(sb.toString());
            this.portId = chercherPortCOM(portPossibles);
        }

    }

    // Tester chaque port jusqu'a ce que la carte y soit reconnue
    private CommPortIdentifier chercherPortCOM(Collection<CommPortIdentifier> ports) {
        for (CommPortIdentifier u : ports) {
            // Each probe gets up to 7000 ms. The expected string is zero-padded, so board 3 looks
            // for "e0:#03" and is labelled "arduino #03". The first port where the string is
            // recognized is returned, or null if none.
            TesteurPortCOM t = new TesteurPortCOM(u, String.format("e0:#%02d",numCarte), vitessePortCom, String.format("arduino #%02d", numCarte));
            t.start();
            try {
                t.join(5000 + 2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (t.isChaineReconnue()) {
                debug("Je reconnais le port " + u.getName() + " pour l'arduino");
                return u;
            }
            debug("Je ne reconnais pas le port " + u.getName() + " pour l'arduino");
        }
        return null;
    }

    @Override
    ArrayList<Vxs> getVxs() {
        ArrayList<Vxs> a = new ArrayList<Vxs>();
        for (Vxs d : this.listeVxs.values()) {
            a.add(d);
        }
        return a;
    }

    @Override
    public void add(Vxs p) {
        if (p instanceof VxsCarteAcquisitionCOM) {
            // A second entry with the same name replaces the first, since the map keeps one value
            // per key.
            listeVxs.put(((VxsCarteAcquisitionCOM) p).getNomValeur(), p);
        } else {
            System.out.println("On a essayé de me rajouter un objet pas bon et j'ai dit non !");
        }
    }

    @Override
    public void add(Txs p) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean doitEcouterqqChose() {
        // Needs both entries and a found port, whereas the base version only checks entries.
        return listeVxs.size() > 0 && portId != null;
    }

    @Override
    protected void recupererLesFlux() {
        try {
            fluxLecture = new BufferedReader(new InputStreamReader(this.serialPort.getInputStream(), "ISO-8859-1"));
            // Unlike the base version, this also opens a writer so serialEvent can reply to the
            // board.
            fluxEcriture = new BufferedWriter(new OutputStreamWriter(this.serialPort.getOutputStream(), "ISO-8859-1"));
        } catch (IOException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }
    }

    String getChaineParametres() {
        StringBuilder s = new StringBuilder();
        for (String t : listeVxs.keySet()) {
            s.append(t).append(',');
        }
        // Keys come in TreeMap order, so names "b" and "a" give "a,b". With no entries,
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        return s.substring(0, s.length() - 1);	// On enleve la derniere virgule
    }

    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    String lecture = fluxLecture.readLine();
                    // The timestamp is taken once per line, before parsing, and passed to the
                    // entry as the reading time.
                    Date d = new Date();
                    if (lecture != null && !lecture.isEmpty()) {
                        // La carte demande la liste des parametres a envoyer
                        if(lecture.startsWith("e0:")){
                            debug("On attends les parametres : "+getChaineParametres());
                            // flush is needed because the BufferedWriter otherwise keeps the reply
                            // in memory instead of sending it.
                            fluxEcriture.append(getChaineParametres());
                            fluxEcriture.flush();
                        } else {
                            // For "x:12:5", s[0] is "x" and s[1] is "12", and anything after a
                            // second colon is ignored; a line without a colon is dropped.
                            String[] s = lecture.split(":");
                            if (s.length > 1) {
                                if (modeDebug) {
                                    debug(" voit la trame \"" + lecture + "\"");
                                }
                                if (listeVxs.containsKey(s[0])) {
                                    ((VxsCarteAcquisitionCOM) listeVxs.get(s[0])).traiteRetour(d, s[1]);
                                } else {
                                    System.out.println("Je ne connais pas " + s[0] + " avec " + s[1]);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // IOExceptions whose message mentions zero bytes returned are ignored; others
                    // are logged.
                    if (!e.getMessage().contains("returned zero bytes")) {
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
    public String getNom() {
        return "carte Arduino #" + numCarte;
    }
}
