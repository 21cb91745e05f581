/*
 * Reassembles byte frames from a serial stream and records them. traitementData moves bytes into
 * tampon and starts a new frame at each FF 03 header. Buffered frames reach traiterTrame, oldest
 * first, only when the next header arrives. traiterTrame keeps frames of 42 bytes or more with 2F
 * 2F 0E 05 or 2F 2F 0E 02 at offsets 25 to 28, and queues their SQL writes. Frames of modules
 * registered through setVxsRadio also go to that module and to the uploader.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ManipulateurAmberWMBUS extends ManipulateurData {
    /**
     * Bytes not yet moved into a frame; they stay signed here and are masked with 0xff when moved.
     */
    LinkedList<Byte> tampon = new LinkedList<>();
    int nbBytes2Add = 0;
    /**
     * Frames being built, keyed by the millisecond their header was seen; the last entry receives
     * the incoming bytes.
     */
    TreeMap<Long, LinkedList<Integer>> tamponTrames = new TreeMap<>();
    private final int tailleTrame = 42;
    /**
     * Hides the parent's formatter for SQL only, giving seconds, while debug still uses the
     * parent's format; milliseconds go apart, e.g. 7 ms gives "007".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            sdfMillisecondes = new SimpleDateFormat("SSS");
    TreeMap<Long, VxsImpulsionsRadio> listeWmbus = new TreeMap<>();
    /**
     * Zero makes the first accepted frame also queue the purge.
     */
    long nextNettoyage = 0;
    /**
     * One value for all modules, so a frame is uploaded when its count differs from the last
     * uploaded frame of any module.
     */
    long lastNbImp = 0;

    /**
     * @param modeDebug Est-ce qu'on affiche les debug ou pas.
     */
    public ManipulateurAmberWMBUS(boolean modeDebug) {
        this.modeDebug = modeDebug;
        debug("Je suis là !!");
    }


    /**
     * A module number given twice keeps the later entry.
     */
    public void setVxsRadio(List<VxsImpulsionsRadio> listeWmbus) {
        for (VxsImpulsionsRadio v : listeWmbus) {
            this.listeWmbus.put(v.getNumeroModule(), v);
        }
    }

    /**
     * Pads to two hex digits, e.g. 14 gives "E" then "0E".
     */
    static String afficherHexa(int i) {
        String s = Integer.toHexString(i).toUpperCase();
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;

    }

    static String trame2String(LinkedList<Integer> liste) {
        StringBuilder sb = new StringBuilder();
        for (int i : liste) {
            sb.append(afficherHexa(i));
        }
        return sb.toString();
    }

    void traiterTrame(long time, LinkedList<Integer> liste) {
        if (!liste.isEmpty()) {
            Date dateReception = new Date(time);
            // Drops the frame formed by bytes received before the first FF 03 header.
            if (liste.getFirst() == 0xFF) {
                TrameRadioWmbus t = new TrameRadioWmbus(dateReception, liste);
                debug("Je reçois la trame " + trame2String(liste));
                // Offsets 25 to 28 are read only after the size check, so shorter frames never
                // reach them.
                if (liste.size() >= tailleTrame && liste.get(25) == 0x2F && liste.get(26) == 0x2F
                        && liste.get(27) == 0x0E && (liste.get(28) == 0x05 || liste.get(28) == 0x02)) {   // 0E05 ou 0E02
                    String sql = "INSERT IGNORE into historique_trameWmBus (DateReception , ms , Data , IdModule )  "
                            + "values ( '" + sdf.format(dateReception) + "' , " + sdfMillisecondes.format(dateReception) + ",'"
                            + trame2String(liste) + "' , " + t.getIdModule() + " )";

                    Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);


                    // At most one purge every 10 hours, as 10*60*60*1000 = 36,000,000 ms.
                    if (nextNettoyage < System.currentTimeMillis()) {

                        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                                "DELETE FROM historique_trameWmBus WHERE DateReception < NOW() - INTERVAL 1 DAY LIMIT 100000"
                        );
                        nextNettoyage = System.currentTimeMillis() + 10 * 60 * 60 * 1000;
                    }

                    //je parcours les modules pour voir si une VxsRadio n'a pas besoin d'etre mise a jour.
                    VxsImpulsionsRadio v = listeWmbus.get(t.getIdModule());
                    // Frames of unregistered modules are kept only in the history table.
                    if (v != null) {

                        sql = " REPLACE into lastIndex ( IdPointMes , Variable , Valeur , DateTime ) "
                                + " VALUES ( " + v.getIdPointMes()
                                + " , 'wmbus' , '1' , '" + sdf.format(dateReception) + "'  )";
                        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);
                        v.addTrame(t);
                        if (lastNbImp != t.getNbImp()) {
                            // envoi uniquement quand le nombre d'impulsions a changé
                            UploaderTramesWMBus.getInstance().sendTrames(t);
                            lastNbImp = t.getNbImp();
                        }
                    }


                }
            }

        }
    }

    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        InputStream is;
        try {
            is = sUSB.getInputStream();
            byte[] readBuffer = new byte[255];

            while (is.available() > 0) {
                int numBytes = is.read(readBuffer);
                for (int i = 0; i < numBytes; i++) {
                    tampon.add(readBuffer[i]);
                }
                // Two bytes are left for the next call, so the header test can always see FF, 03
                // and the length byte.
                while (tampon.size() > 2) { // l'en-tête FF 03 et sa longueur doivent être là pour être reconnus
                    if (((tampon.getFirst() & 0xff) == 0xff) && ((tampon.get(1) & 0xff) == 0x03)) {
                        // A new header closes every pending frame.
                        while (!tamponTrames.isEmpty()) {
                            Map.Entry<Long, LinkedList<Integer>> t = tamponTrames.pollFirstEntry();
                            traiterTrame(t.getKey(), t.getValue());
                        }

                        tamponTrames.put(System.currentTimeMillis(), new LinkedList<>());
                        nbBytes2Add = (tampon.get(2) & 0xff) + 2;
                    }
                    // Covers bytes arriving before any header.
                    if (tamponTrames.isEmpty()) {
                        tamponTrames.put(System.currentTimeMillis(), new LinkedList<>());
                    }
                    // Each pass moves one byte, as 0 to 255, into the newest frame.
                    tamponTrames.lastEntry().getValue().add(tampon.removeFirst() & 0xff);
                }
            }

        } catch (IOException e) {
            System.out.println("Erreur de lecture pour " + sUSB.portId.getName());
            System.out.println("Je le ferme.");
            sUSB.close();

            e.printStackTrace();
        }

    }
}
