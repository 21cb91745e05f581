package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Le récepteur Radiotech de remplacement : émetteurs d'impulsions, compteur de gaz, trames abîmées. */
public class RadioTest {

    static BaseDeTest b;
    static Process recepteur;

    @BeforeClass
    public static void demarre() throws Exception {
        // afficherAntennesInconnues makes transmitter 1009 show up in the log.
        b = new BaseDeTest("radio", "<CarteAcquisition><radioteck/></CarteAcquisition><afficherAntennesInconnues>true</afficherAntennesInconnues>"
                + "<listePxs><pxs ecouter=\"true\"><IdPointMes>103</IdPointMes><radio><port>ttyUSB101</port><numeroModule>1003</numeroModule></radio></pxs></listePxs>"
                + "<listeGxs><gxs ecouter=\"true\"><IdPointMes>102</IdPointMes><ratioCompteur>1</ratioCompteur>"
                + "<radio><port>ttyUSB101</port><numeroModule>1002</numeroModule></radio></gxs></listeGxs>");
        // Point 101 comes from the database; points 102 and 103 come from the XML, on the same
        // port.
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')", "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (101,1)",
                "INSERT INTO pointmes_radio (IdPointMes,numeroModule,TypeTache) VALUES (101,1001,'interval')");
        // 1001 : +5 par seconde ; 1003 : +4 par seconde en passant le tour des 24 bits ; 1002 (gaz) : +2, +2, 0 ;
        // 1009 : inconnu. Une trame sur quatre arrive abîmée.
        recepteur = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB101", "radiotech", "--intervalle-ms", "1000", "--crc-faux", "4",
                "--emetteur", "1001:0:5", "--emetteur", "1003:16777190:4", "--emetteur", "1002:0:2,2,0", "--emetteur", "1009:0:1");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB101");
        b.lanceDemon();
    }

    @AfterClass
    public static void arrete() {
        // The receiver stub lives for the whole class and is stopped once, after all tests.
        recepteur.destroy();
    }

    @Test
    public void impulsionsDesEmetteursConnus() throws Exception {
        assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 103", 6, 60000) >= 6);
        // +5 per second is 18000 per hour. Point 103 at +4 is 14400 per hour, even across the
        // 24-bit wrap.
        assertEquals(18000, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 101")), 18000 * 0.05);
        assertEquals(14400, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 103")), 14400 * 0.05);
        // Les trames abîmées et l'émetteur inconnu ne laissent rien.
        assertEquals("0", b.valeur("SELECT count(*) FROM historique_trameRadio WHERE IdPointMes = 101 AND (b6 * 65536 + b7 * 256 + b8) % 5 <> 0"));
        // More than 3 rows, so the check above is not passing on an empty table.
        assertTrue(b.nombre("SELECT count(*) FROM historique_trameRadio WHERE IdPointMes = 101") > 3);
        assertEquals("0", b.valeur("SELECT count(*) FROM historique_trameRadio WHERE IdPointMes NOT IN (101, 102, 103)"));
        String log = new String(Files.readAllBytes(new File(b.dossier, "error.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("1009 me parle mais je ne le connais pas."));
    }

    @Test
    public void compteurDeGaz() throws Exception {
        assertTrue(b.attendLignes("SELECT count(*) FROM G1s WHERE IdPointMes = 102", 3, 60000) >= 3);
        // 4 impulsions toutes les 3 s environ, soit 4800 par heure.
        double g = Double.parseDouble(b.valeur("SELECT avg(G) FROM G1s WHERE IdPointMes = 102"));
        // Bounds are wide around 4800 because the +2, +2, 0 pattern does not fit evenly into the
        // averaging windows.
        assertTrue("" + g, g > 3600 && g < 7200);
    }
}
