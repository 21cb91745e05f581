/*
 * Builds an impulse frame from a list of Integer byte values. With at least 11 bytes it splits
 * them into header, transmitter id, flags, impulse count, channel and CRC. A shorter list leaves
 * the frame marked invalid and prints its bytes. checkCrc recomputes the checksum over the payload
 * bytes and compares it with the two trailing bytes, and toString runs that check on every call.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Trame d'impulsions montée à partir de la liste des octets reçus.
 */
public class ImpulseFrame extends Frame {

    private int header;
    private int transmitterId;   // tranmetteur (id)
    private int flags;         // flags
    private int channel;       // l'index du canal
    private int crc;           // code de redondance cyclique
    long impulseCount;

    protected ImpulseFrame() {
    }

    /**
     * Byte layout: 0 header, 1–3 transmitter id, 4 flags, 5–7 impulse count, 8 channel, 9–10 CRC.
     * Any bytes past index 10 stay in data but are not read.
     */
    public ImpulseFrame(Date date, List data) {
        if (data.size() >= 11) {
            this.data = data;
            this.date = date;
            header = (int) bytesToLong(data.subList(0, 1));
            transmitterId = (int) bytesToLong(data.subList(1, 4));
            flags = (int) bytesToLong(data.subList(4, 5));
            impulseCount = bytesToLong(data.subList(5, 8));
            channel = (int) bytesToLong(data.subList(8, 9));
            crc = (int) bytesToLong(data.subList(9, 11));
        } else {
            this.date = date;
            // An invalid frame keeps the inherited empty data list, and all its fields stay 0, so
            // getId, getCode and getCount return 0.
            setValid(false);
            System.out.print("Trame non valide le " + date + " : ");
            Iterator it = data.iterator();
            while (it.hasNext()) {
                // Every element must be an Integer, or this cast throws ClassCastException.
                int value = ((Integer) it.next()).intValue();
                System.out.print(value + " ");
            }
            System.out.println();
        }

    }

    List getBytes() {
        return this.data;
    }

    /**
     * Reads the bytes big-endian. For example, [1, 2, 3] gives 1*65536 + 2*256 + 3 = 66051.
     */
    long bytesToLong(List sublist) {
        long value = 0;
        Iterator it = sublist.iterator();
        while (it.hasNext()) {
            int current = ((Integer) it.next()).intValue();
            value = value * 256 + current;
        }
        return value;
    }

    /**
     * Retourne l'identifiant du transmetteur
     *
     * @return l'entier identifiant du transmetteur
     */
    public int getTransmitterId() {
        return this.transmitterId;
    }

    @Override
    public long getId() {
        return getTransmitterId();
    }

    @Override
    public int getCode() {
        return this.channel;
    }

    @Override
    public long getCount() {
        return this.impulseCount;
    }

    /**
     * One step of a reflected CRC-16. The input byte is XORed into the low bits, then eight right
     * shifts follow, each XORing 0xA001 when the bit shifted out was 1. The input is expected to
     * be in the range 0–255.
     */
    int updateCrc(int crc, int input) {
        int poly = 0xA001;

        int output = crc;
        output = output ^ input;

        for (int bit = 0; bit < 8; bit++) {
            if ((output & 1) == 1) {
                output = (output >> 1);
                output = output ^ poly;
            } else {
                output = output >> 1;
            }
        }

        return output;
    }

    boolean checkCrc() {
        if (!isValid()) {
            return false; // trame trop courte : ni champs ni CRC
        }
        // Starts from 0xFFFF. The header byte 0 is left out of the sum.
        int crc = 0xffff;

        // Le CRC porte sur les octets 1 à 8 ; il est stocké poids faible d'abord aux octets 9 et 10.
        int crc_low = 0;
        int crc_high = 0;
        for (int i = 1; i < 9; i++) {
            crc = updateCrc(crc, ((Integer) data.get(i)).intValue());
        }

        crc_low = crc & 0x00ff;
        crc_high = (crc >> 8) & 0x00ff;

        if (((Integer) data.get(9)).intValue() == crc_low
                && ((Integer) data.get(10)).intValue() == crc_high) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Représentation textuelle de la trame
     *
     */
    @Override
    public String toString() {
        SimpleDateFormat mysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.FRENCH);
        // The CRC is recomputed on each call, so an invalid frame always shows KO.
        return "le " + mysqlDateFormat.format(date) + " " + "numTransmitter : " + transmitterId + " " + "nbImp : " + impulseCount + " " + " Test CRC : " + (checkCrc() ? ("OK") : ("KO")) + "";

    }

}    // Fin de la classe
