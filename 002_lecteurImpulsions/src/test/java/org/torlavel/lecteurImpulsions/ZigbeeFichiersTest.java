package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/** Les fichiers xml Zigbee d'un dossier, l'un écrit à la main, l'autre par l'écrivain du coordinateur ; chaque envoi porte deux modules. */
public class ZigbeeFichiersTest {

    static final String MODULE = "13A20040A1B2C4";
    static final String MODULE2 = "13A20040A1B2C3";
    static final String IMPULSIONS = "RX len 8 [03 00 01 01 32 32 32 32]";
    static final String PUISSANCE = "RX len 5 [01 00 00 04 D6]";

    @Test
    public void lesFichiersDonnentLesImpulsionsDuPoint() throws Exception {
        BaseDeTest b = new BaseDeTest("zigbee_xml", "<listePxs><pxs ecouter=\"true\"><fichiersZigbee>zigbee_in</fichiersZigbee></pxs></listePxs>");
        // Module addresses are stored with a "00" prefix in front of the 14 hex digits.
        b.sql("INSERT INTO PointMes_zigbee VALUES (112, '00" + MODULE + "', 1)");
        b.sql("INSERT INTO PointMes_zigbee VALUES (113, '00" + MODULE2 + "', 1)");
        File dossier = new File(b.dossier, "zigbee_in");
        dossier.mkdir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Two minutes in the past, with one send every 2 s: the 15 dates span 28 s and all stay
        // before now.
        long t0 = System.currentTimeMillis() - 120000;
        // Le premier fichier : une puissance, trois envois d'impulsions (dont un où une ligne E.. et une ligne vide sont à sauter), une puissance.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<values>\n");
        // Power-only sends carry no pulses. Three of these five sends and the ten of the second
        // file make 13 pulse sends.
        String[][] envois = {{PUISSANCE}, {IMPULSIONS}, {"E5", "", "Warning", IMPULSIONS}, {IMPULSIONS}, {PUISSANCE}};
        for (int i = 0; i < envois.length; i++) {
            xml.append("<value date=\"").append(sdf.format(new Date(t0 + 2000 * i))).append("\">\n");
            // Each send lists both modules, each followed by the same lines, so both points
            // receive the same pulses.
            for (String m : new String[] {MODULE, MODULE2}) {
                xml.append("<line>").append(m).append("</line>\n");
                for (String l : envois[i]) {
                    xml.append("<line>").append(l).append("</line>\n");
                }
            }
            xml.append("</value>\n");
        }
        Files.write(new File(dossier, "0_premier.xml").toPath(), xml.append("</values>").toString().getBytes(StandardCharsets.UTF_8));
        // Le second, écrit comme le coordinateur l'écrit : dix envois d'impulsions.
        ZigBee2xmlWriter ecrivain = new ZigBee2xmlWriter(dossier.getPath());
        // Starting at 5 continues the dates after the first file's five sends, so the two files do
        // not overlap.
        for (int i = 5; i < 15; i++) {
            ecrivain.traiteTrame(new Date(t0 + 2000 * i), new ArrayList<String>(Arrays.asList(MODULE, IMPULSIONS, MODULE2, IMPULSIONS)));
        }
        ecrivain.fermerFichier();

        b.lanceDemon();

        // 13 envois de 4 impulsions à 500 ms : 26 s de mesures à 7200 par heure.
        for (int point : new int[] {112, 113}) {
            // 24 rows out of the 26 expected leaves room for the edges of the measured span. One
            // pulse every 500 ms is 3600000 / 500 = 7200 per hour.
            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = " + point, 24, 20000) >= 24);
            assertEquals("7200", b.valeur("SELECT DISTINCT round(P) FROM P1s WHERE IdPointMes = " + point));
        }
    }
}
