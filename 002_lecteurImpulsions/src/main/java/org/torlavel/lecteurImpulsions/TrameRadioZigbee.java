/*
 * Decodes one Zigbee message written as hex bytes between square brackets into pulse durations or
 * power readings, then hands one SQL insert for it to Db. decodeMessage scans consecutive byte
 * pairs: 01 00 starts a power reading and 03 00 starts a block of pulse values. stockageDB stores
 * the raw message when pulse values were found, and the averaged power otherwise.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TrameRadioZigbee {

    private Date dateReception;
    private ArrayList<Integer> values;
    private ArrayList<Integer> puissances;
    long numeroModule;
    String messageBrut;
    int idPointMes = 0;
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat sdfMillisecondes = new SimpleDateFormat("SSS");

    public TrameRadioZigbee(Date dateReception, long numeroModule) {
        this.dateReception = dateReception;
        this.numeroModule = numeroModule;
    }

    public long getNumeroModule() {
        return numeroModule;
    }

    public Date getDateReception() {
        return dateReception;
    }

    /**
     * Only the text between the first '[' and the first ']' is parsed, split on whitespace, as
     * hex. Example: "[01 00 05 01 2C]" matches 01 00, skips 05, and records power 0x012C = 300.
     */
    public void decodeMessage(String s) {
        messageBrut = s;
        ArrayList<Integer> data = new ArrayList<Integer>();
        // on commence par remplir data
        String str_data = s.substring(s.indexOf("[") + 1, s.indexOf("]"));

        String[] dataStr = str_data.split("\\s");

        for (String ss : dataStr) {
            data.add(Integer.parseInt(ss, 16));
        }

        Iterator<Integer> it = data.iterator();
        int value = -1;
        int oldValue = -1;
        while (it.hasNext()) {
            value = it.next();
            if (oldValue == 0x01 && value == 0x00) {
                int puissance = 0;
                // puissance
                // on saute le num device
                if (it.hasNext()) {
                    value = it.next();
                }
                // puissance sur les deux octets suivants
                int i = 0;
                for (; i < 2 && it.hasNext(); i++) {
                    puissance = puissance * 0x100 + it.next();
                }
                // A power reading is kept only when both of its bytes were present.
                if (i == 2) { // une trame coupée n'a pas de puissance
                    addPuissance(puissance);
                }
            } else if (oldValue == 0x03 && value == 0x00) {
                // impulsion
                for (int i = 0; i < 2 && it.hasNext(); i++) {
                    it.next(); // Data – Device 0, puis Endpoint 1
                }
                while (it.hasNext()) {
                    int v = it.next();
                    // j'ajoute seulement les valeurs valables
                    if (v <= 0xFB) {
                        addValue(v);
                    }
                }
            }
            // After a power block, value still holds the skipped device byte, which then becomes
            // oldValue for the next pair test. After a pulse block the iterator is empty and the
            // loop ends.
            oldValue = value;
        }
    }

    public void setIdPointMes(int idPointMes) {
        this.idPointMes = idPointMes;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    private void addValue(int val) {
        if (values == null) {
            values = new ArrayList<Integer>();
        }
        values.add(val);
    }

    private void addPuissance(int p) {
        if (puissances == null) {
            puissances = new ArrayList<Integer>();
        }
        puissances.add(p);
    }

    /**
     * Returns -1 when no power was decoded, otherwise the rounded mean: 300 and 301 give 300.5,
     * which rounds to 301.
     */
    public int getPuissance() {
        int p = -1;
        if (puissances != null) {
            p = 0;
            for (int t : puissances) {
                p += t;
            }
            p = Math.round((float) p / puissances.size());
        }
        return p;
    }

    /**
     * Values count in 10 ms units, and 0xFB is capped at 0xFA: 0x10 followed by 0xFB gives 160 +
     * 2500 = 2660 ms.
     */
    int getDureeTrame() {
        int duree = 0;
        for (int j : values) {
            // les temps sont donnés en 10ms, au-delà de 0xFA on compte 2500 ms
            if (j > 0xFA) {
                duree += 0xFA * 10;
            } else {
                duree += j * 10;
            }
        }
        return duree;
    }

    boolean possedeData() {
        if (values == null) {
            return false;
        } else {
            return !values.isEmpty();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash put in front of a quote
     * is not doubled again: a'b becomes a\'b.
     */
    private static String echapperChaineSql(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The date goes into a seconds-resolution text and a separate millisecond field. Without pulse
     * values the power row is written, holding -1 if no power was decoded either.
     */
    public void stockageDB() {
        if (possedeData()) {
            Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                    "INSERT IGNORE INTO historique_zigbee VALUES ( " + idPointMes + ",'" + sdf.format(dateReception) + "','" + sdfMillisecondes.format(dateReception) + "','" + echapperChaineSql(this.messageBrut) + "')");

        } else {
            Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                    "INSERT IGNORE INTO puissance_instantanees VALUES ( " + idPointMes + ",'" + sdf.format(dateReception) + "','" + sdfMillisecondes.format(dateReception) + "'," + getPuissance() + ")");

        }
    }
}
