/*
 * Decodes a fixed 11-byte radio frame into header, transmitter number, status, pulse count,
 * control byte and CRC. Each field is read as a big-endian number from consecutive bytes, and the
 * CRC can be checked over bytes 1 to 8.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrameRadioRT extends TrameRadio {

    /**
     * Informations de la trame
     *
     */
    // bit de trame_brut[0]
    private int header;
    // bits de trame_brut[1], trame_brut[2], trame_brut[3]
    private int numTransmitter;
    // bits de trame_brut[4]
    private int status;
    // bits de trame_brut[8]
    private int trControl;
    // bits de trame_brut[9], trame_brut[10]
    private int CRC;
    // bits de trame_brut[5], trame_brut[6], trame_brut[7]
    long nbImp;

    protected TrameRadioRT() {
    }

    /**
     * Needs at least 11 bytes; a shorter list is only printed, so every decoded field stays 0 and
     * dateReception stays null. The list passed in is kept, not copied.
     */
    public TrameRadioRT(Date d, List<Integer> retour) {
        if (retour.size() >= 11) {
            this.trameBrut = retour;
            this.dateReception = d;
            // on remplit les variables de la classe

            header = (int) convert2Int(retour.subList(0, 1));
            numTransmitter = (int) convert2Int(retour.subList(1, 4));
            status = (int) convert2Int(retour.subList(4, 5));
            nbImp = convert2Int(retour.subList(5, 8));
            trControl = (int) convert2Int(retour.subList(8, 9));
            CRC = (int) convert2Int(retour.subList(9, 11));

        } else {
            // erreur !!
            System.out.print("Trame non valide le " + d + " : ");
            for (int b : retour) {
                System.out.print(b + " ");
            }
            System.out.println();
        }
    }

    List<Integer> getTrameBrute() {
        return trameBrut;
    }

    /**
     * Reads the bytes most significant first: 01 02 03 gives (1*256+2)*256+3 = 66051, and an empty
     * list gives 0.
     */
    long convert2Int(List<Integer> tab) {
        long i = 0;
        for (int b : tab) {
            i = i * 256 + b;
        }
        return i;
    }

    public int getNumTransmitter() {
        return numTransmitter;
    }

    @Override
    public long getIdModule() {
        return getNumTransmitter();
    }

    @Override
    public int getTrControl() {
        return trControl;
    }

    @Override
    public long getNbImp() {
        return nbImp;
    }

    /**
     * One byte step of a reflected CRC-16 with polynomial 0xA001: the byte is XORed into the low
     * bits, then each of eight right shifts XORs in 0xA001 when the bit shifted out was 1.
     */
    int crc16_update(int crc, int octet) {
        int i;
        crc ^= octet;
        for (i = 0; i < 8; i++) {
            if ((crc & 0x01) == 0x01) {
                crc = (crc >> 1) ^ 0xa001;
            } else {
                crc = crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Starts at 0xFFFF and covers bytes 1 to 8 but not the header; the result must match with its
     * low byte at index 9 and its high byte at index 10.
     */
    boolean isTestCRCok() {
        int i;
        int crc_16 = 0xffff;
        for (i = 1; i < 9; i++) {
            crc_16 = crc16_update(crc_16, trameBrut.get(i));
        }
        if (trameBrut.get(9) == (crc_16 & 0xff) && trameBrut.get(10) == ((crc_16 >> 8) & 0xff)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.FRENCH);
        return "le " + sdf.format(dateReception) + " "
                + "numTransmitter : " + numTransmitter + " "
                + "nbImp : " + nbImp + " "
                + " Test CRC : " + (isTestCRCok() ? "OK" : "KO") + "";
    }
}
