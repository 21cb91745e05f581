package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Les règles radio : trame Radiotech (CRC, champs), tour du compteur 24 bits, messages Zigbee, compteur de gaz. */
public class ReglesRadioTest {

    static BaseDeTest b;
    /**
     * T0 is a multiple of 600000 ms, so seconds, minutes and ten-minute keys start on exact
     * boundaries.
     */
    static final long T0 = 1800000000000L;

    @BeforeClass
    public static void bases() throws Exception {
        b = new BaseDeTest("regles_radio", "");
        GestionnaireConfig.getInstance(b.dossier.getPath());
    }

    /** Une trame Radiotech : émetteur et compte sur 3 octets, contrôle, CRC-16 (0xA001) des octets 1 à 8. */
    static TrameRadioRT trame(long date, int emetteur, int compte, int controle) {
        // Byte 0 is 1, bytes 1-3 are the transmitter, high byte first, byte 4 is 0, bytes 5-7 are
        // the count, and byte 8 is the control.
        List<Integer> t = new ArrayList<Integer>(Arrays.asList(1, emetteur >> 16, (emetteur >> 8) & 0xFF, emetteur & 0xFF, 0,
                compte >> 16, (compte >> 8) & 0xFF, compte & 0xFF, controle));
        // Start at 0xFFFF and shift right, XORing 0xA001 whenever the dropped bit is 1, over bytes
        // 1 to 8 only.
        int crc = 0xFFFF;
        for (int o : t.subList(1, 9)) {
            crc ^= o;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) == 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // The CRC is appended low byte first: A266 ends the recorded frame as 66 A2.
        t.add(crc & 0xFF);
        t.add(crc >> 8);
        return new TrameRadioRT(new Date(date), t);
    }

    @Test
    public void trameRadiotech() {
        // Trame relevée : émetteur 1001, 5 impulsions, contrôle 0, CRC A266.
        TrameRadioRT t = new TrameRadioRT(new Date(), Arrays.asList(0x01, 0x00, 0x03, 0xE9, 0x00, 0x00, 0x00, 0x05, 0x00, 0x66, 0xA2));
        assertTrue(t.isTestCRCok());
        assertEquals(1001, t.getNumTransmitter());
        assertEquals(5, t.getNbImp());
        assertEquals(0, t.getTrControl());
        assertTrue(trame(0, 0x123456, 0xABCDEF, 7).isTestCRCok());
        // Same CRC bytes but the count byte changed from 05 to 45, so the check must fail.
        assertFalse(new TrameRadioRT(new Date(), Arrays.asList(0x01, 0x00, 0x03, 0xE9, 0x00, 0x00, 0x00, 0x45, 0x00, 0x66, 0xA2)).isTestCRCok());
    }

    @Test
    public void compteurRadioQuiPasseLeTourDes24Bits() {
        PxsRadio p = new PxsRadio(131, 1, 1, 1031, false);
        // The first frame only sets the starting count; T0 gets no value.
        p.processTrame(trame(T0, 1031, 0xFFFFFC, 1));
        p.processTrame(trame(T0 + 1000, 1031, 0xFFFFFE, 2));
        // 0xFFFFFE to 2 is +4 modulo 2^24: 4 in one second, 14400 per hour.
        p.processTrame(trame(T0 + 2000, 1031, 2, 3));      // +4 en passant par zéro
        p.processTrame(trame(T0 + 3000, 1031, 6, 4));
        p.processTrame(trame(T0 + 3500, 1031, 6, 4));      // même contrôle : ignorée
        // Only the two steps of +4 appear as values.
        assertEquals("{1800000001000=14400.0, 1800000002000=14400.0}", p.v1s.toString());
    }

    @Test
    public void messagesZigbee() {
        TrameRadioZigbee puissance = new TrameRadioZigbee(new Date(), 0x13A20040A1B2C3L);
        // Marker 01: a power message. 04 D6 gives 1238 and carries no pulse data.
        puissance.decodeMessage("RX len 5 [01 00 00 04 D6]");
        assertEquals(0x04D6, puissance.getPuissance());
        assertFalse(puissance.possedeData());

        TrameRadioZigbee impulsions = new TrameRadioZigbee(new Date(), 0x13A20040A1B2C3L);
        // Marker 03: FC is not kept among the values, and the raw message is kept as received.
        impulsions.decodeMessage("RX len 8 [03 00 01 01 32 FB FC 10]");
        assertEquals(Arrays.asList(0x32, 0xFB, 0x10), impulsions.getValues());
        // 50 x 10 ms, 2,5 s sans impulsion, 16 x 10 ms
        assertEquals(500 + 2500 + 160, impulsions.getDureeTrame());
        assertEquals("RX len 8 [03 00 01 01 32 FB FC 10]", impulsions.messageBrut);

        // Des trames coupées juste après leur marqueur : ni puissance ni impulsion.
        TrameRadioZigbee coupee = new TrameRadioZigbee(new Date(), 0x13A20040A1B2C3L);
        coupee.decodeMessage("RX len 3 [01 00 00]");
        coupee.decodeMessage("RX len 3 [03 00 01]");
        assertFalse(coupee.possedeData());
    }

    @Test
    public void compteurDeGazJusquAuxDixMinutes() throws Exception {
        GxsRadioRadiotech g = new GxsRadioRadiotech(121, 1, 1, 1021, false);
        // The point reads queued frames in its own thread; it is stopped once the ten-minute row
        // exists.
        new Thread(g).start();
        // Toutes les 10 s, +5 impulsions puis une trame sans changement, pendant 11 minutes.
        for (int i = 0; i <= 66; i++) {
            // The repeat frame 1 s later gets a new control value, so it is not dropped as a
            // duplicate.
            g.addTrame(trame(T0 + i * 10000, 1021, 5 * i, 2 * i));
            g.addTrame(trame(T0 + i * 10000 + 1000, 1021, 5 * i, 2 * i + 1));
        }
        // Eleven minutes close exactly one ten-minute block.
        assertEquals(1, b.attendLignes("SELECT count(*) FROM G10m WHERE IdPointMes = 121", 1, 10000));
        g.arreter();
        // Une impulsion toutes les 2 s : 1800 par heure.
        assertEquals("1800", b.valeur("SELECT round(G) FROM G10m WHERE IdPointMes = 121"));
        assertEquals("1800", b.valeur("SELECT DISTINCT round(G) FROM G1m WHERE IdPointMes = 121"));
        assertTrue(b.nombre("SELECT count(*) FROM G1m WHERE IdPointMes = 121") >= 10);
    }
}
