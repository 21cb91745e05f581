/*
 * Wraps a wireless M-Bus frame kept as raw bytes and decodes fields on demand: the id from bytes
 * 16 down to 13, the pulse index from bytes 34 down to 29, and the control value at byte 21.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrameRadioWmbus extends TrameRadio {

    private final int tailePartieIndex = 5;

    public TrameRadioWmbus(Date d, List<Integer> retour) {

        this.dateReception = d;
        this.trameBrut = retour;

    }

    /**
     * Pads to two upper-case hex digits, so 10 gives "0A".
     */
    static String afficherHexa(int i) {
        String s = Integer.toHexString(i).toUpperCase();
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    @Override
    public long getNbImp() {
        long l = 0;
        String strIndex = "";
        // index aux octets 34 à 29
        for (int i = 34; i >= 29; i--) {
            strIndex += ManipulateurAmberWMBUS.afficherHexa(trameBrut.get(i));
        }
        try {
            l = Long.parseLong(strIndex);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return l;
    }

    @Override
    public int getTrControl() {
        return trameBrut.get(21);
    }

    /**
     * The bytes' hex digits are joined and then parsed as decimal: bytes 13 to 16 holding 78 56 34
     * 12 give id 12345678. A digit A to F makes the parse fail, and the id is then 0.
     */
    @Override
    public long getIdModule() {
        String numAntenne = "";
        // identifiant aux octets 16 à 13
        for (int i = 16; i >= 13; i--) {
            numAntenne += afficherHexa(trameBrut.get(i));
        }
        long l = 0;
        try {
            l = Long.parseLong(numAntenne);
        } catch (NumberFormatException e) {
        }
        return l;
    }

    /**
     * ts is the reception time in seconds with three decimals, and Locale.US keeps a dot as the
     * decimal point.
     */
    String toJson() {

        return String.format(
                Locale.US,
                "{\"nb\": %s, \"id\": %s, \"ts\": %.3f}",
                getNbImp(),
                getIdModule(),
                0.001 * (double) getDateReception().getTime()
        );
    }

}
