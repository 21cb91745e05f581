package org.torlavel.lecteurImpulsions;

import java.util.Date;
import java.util.List;

/**
 * Trame reçue d'un compteur : l'identifiant et l'index sont lus sous forme de chiffres hexadécimaux.
 */
public class MeterFrame extends Frame {

     private final int fieldCount = 5;

    public MeterFrame(Date d, List data) {
        this.date = d;
        this.data = data;
    }


    /**
     * Always two upper-case digits for 0-255: 10 gives "0A".
     */
    static String toHexByte(int b) {
        String strByte = Integer.toHexString(b).toUpperCase();
        /* On ajoute un 0 à gauche si besoin*/
        if (strByte.length() < 2) {
            strByte = "0".concat(strByte);
        }
        return strByte;
    }

    @Override
    public long getCount() {
        long count = 0;
        // Index lu des octets 34 à 29
        String counter = "";
        // Bytes 29 to 34 are taken highest index first, two hex digits each, and the string is
        // parsed as a decimal number. A digit A-F makes parsing fail and the count stays 0.
        for (int i = 34; i >= 29; i--) {
            counter += WmbusReader.toHexByte(((Integer) data.get(i)).intValue());
        }
        try {
            count = Long.parseLong(counter);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return count;
    }

    @Override
    public int getCode() {
        return ((Integer) data.get(21)).intValue();

    }

    @Override
    public long getId() {
        String strAddr = "";
        // Address bytes 16 down to 13, read as hex digits and parsed as decimal: 0x12, 0x34, 0x56,
        // 0x78 give 12345678. Any A-F digit leaves 0.
        for (int i = 16; i >= 13; i--) {
            strAddr += MeterFrame.toHexByte(((Integer) data.get(i)).intValue());
        }

        long addr = 0;
        try {
            addr = Long.parseLong(strAddr);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return addr;

    }


    //! Permet de retourner une représentation JSON de cette lecture

    String toJson() {
        // ts is in seconds with a fractional part, from the date in milliseconds.
        return String.format("{\"nb\": \"%s\", \"id\": \"%s\", \"ts\": \"%s\"}", this.getCount(), this.getId(), this.getDate().getTime() * 0.001);
    }

}
