package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Replays stored Zigbee logs. It walks path_in, reads each file whose name ends in "xml", builds
 * frames per module and adds them to the matching PxsRadioZigbee.
 */
public class TraitementFichiersXmlZigbee extends CarteAcquisition {

    String path_in;
    /**
     * Keyed by module number. Entries are loaded from the database on first use; unknown modules
     * are never stored.
     */
    TreeMap<Long, PxsRadioZigbee> listePxs = new TreeMap<Long, PxsRadioZigbee>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);

    public TraitementFichiersXmlZigbee(String path_in) {
        this.path_in = path_in;
    }

    @Override
    public String getNom() {
        return "Traitement fichiers zigbee";
    }

    @Override
    public void add(Txs txs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void add(Vxs vxs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void arreterEcoute() {
        super.arreterEcoute();
    }

    @Override
    Collection<Vxs> getVxs() {
        ArrayList<Vxs> vxsList = new ArrayList<Vxs>();
        for (Vxs v : listePxs.values()) {
            vxsList.add(v);
        }
        return vxsList;
    }

    /**
     * On first load, v10m and v1m are cleared so replayed data is not mixed with existing
     * aggregates. A module the database lacks returns null and is looked up again on its next
     * line.
     */
    private PxsRadioZigbee getPxsZ(long numModule) {
        if (!listePxs.containsKey(numModule)) {
            PxsRadioZigbee p = Db.getInstance(Db.TYPE_DATA).getPxsRadioZigbee(numModule);
            if (p != null) {
                p.v10m.clear();
                p.v1m.clear();
                listePxs.put(numModule, p);
            }
        }
        return listePxs.get(numModule);
    }

    @Override
    public boolean doitEcouterqqChose() {
        return true;
    }

    void parcourirRepertoire(File file) {
        // running is checked before each entry, so clearing it stops the walk before the next
        // file; the current file is still finished.
        if (running) {
            if (file.isDirectory()) {
                System.out.println("Je vois le repertoire " + file.getName());

                // si c'est un repertoire, on l'explore à la recherche de fichiers et de directory
                File[] list = file.listFiles();
                if (list != null) {
                    // pour classer les fichiers par ordre alphabetique !
                    Arrays.sort(list, new Comparator<File>() {

                        @Override
                        public int compare(File f1, File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });
                    for (int i = 0; i < list.length; i++) {
                        parcourirRepertoire(list[i]);
                    }
                } else {
                    System.err.println(file + " : Erreur de lecture.");
                }
            } else if (file.isFile() && file.getName().endsWith("xml")) {
                // si le fichier se finit par xml, on le lit
                System.out.println("Je vois le fichier " + file.getName());
                traiterFichier(file);
            }
        }
    }

    void traiterFichier(File f) {
        System.out.println("On me demande de traiter le fichier " + f);
        SAXBuilder sxb = new SAXBuilder();
        try {
            Document doc = sxb.build(f);
            Element root = doc.getRootElement();
            // A ParseException leaves this loop: values already passed to traiteRetour stay, and
            // the rest of the file is skipped.
            for (Element e : (java.util.List<Element>) root.getChildren("value")) {
                Date d = sdf.parse(e.getAttribute("date").getValue());
                ArrayList<String> vals = new ArrayList<String>();

                for (Element line : (java.util.List<Element>) e.getChildren("line")) {
                    String s = line.getValue();
                    if (s.isEmpty()) {
                        continue; // ligne vide : rien à lire
                    }
                    char c = s.charAt(0);
                    // on ne prends que les lignes qui ne commencent pas par W, E, u ou s
                    if (c == 'W' || c == 'E' || c == 's' || c == 'u') {
                        // on ne fait rien
                    } else {
                        vals.add(line.getValue());
                    }
                }
                // bon ensuite on peut traiter les valeurs
                traiteRetour(d, vals);
            }
        } catch (JDOMException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A line that parses as hex is a module number; "RX len " lines hold data for the current
     * module. The last frame goes to p, the module from the last number line.
     */
    void traiteRetour(Date d, ArrayList<String> tab) {
        long numModule = -1;
        TrameRadioZigbee t = null;
        PxsRadioZigbee p = null;
        for (String s : tab) {
            // on essaye de récupérer le module
            // si présent on récupère son id pour la BD
            try {
                // Parsed as hex, so "1A2B" gives module 6699. "RX len " lines fail here and never
                // change the module.
                numModule = Long.parseLong(s, 16);
                p = getPxsZ(numModule);
                // The same number again keeps the current frame, so its data lines add up in one
                // frame.
                if (t != null) {
                    if (t.getNumeroModule() != numModule) {
                        // un nouveau
                        // la trame du précédent va à son point
                        if (listePxs.containsKey(t.getNumeroModule())) {
                            listePxs.get(t.getNumeroModule()).addTrame(t);
                        }
                        t = new TrameRadioZigbee(d, numModule);
                        if (p != null) {
                            t.setIdPointMes(p.getIdPointMes());
                        }
                    }
                } else {
                    // la première
                    t = new TrameRadioZigbee(d, numModule);
                    if (p != null) {
                        t.setIdPointMes(p.getIdPointMes());
                    }
                }
            } catch (NumberFormatException e) {
                // pas un numéro de module
            }
            // Data is decoded only for modules above 0xFF. numModule stays -1 until the first
            // number line, so data before it is skipped.
            if (s.startsWith("RX len ") && numModule > 0xFF) {
                // la ligne a besoin d'être décodée
                // je vérifie que j'ai le module
                if (t != null) {
                    t.decodeMessage(s);
                } else {
                    // il y a un problem, j'ai des données mais je n'ai pas récupéré le module associé !
                    System.out.println("J'ai des données mais je ne connais pas le module.");
                }
            }
        }
        // With an empty list p stays null, and the message prints module -1.
        if (p != null) {
            p.addTrame(t);
        } else {
            System.out.println(Long.toHexString(numModule) + " (" + numModule + ") me parle mais je ne le connais pas.");
        }
    }

    @Override
    public void run() {
        // Reset here so a walk started after a stop is not cut short.
        running = true;
        parcourirRepertoire(new File(path_in));
        System.out.println("J'ai finis de traiter les fichiers.");
    }
}
