package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Le coordinateur Zigbee de remplacement : fichier xml, historiques, puissances et impulsions du point. */
public class ZigbeeTest {

    @Test
    public void messagesDuCoordinateur() throws Exception {
        BaseDeTest b = new BaseDeTest("zigbee", "<listePxs><pxs ecouter=\"true\"><IdPointMes>111</IdPointMes>"
                + "<zigbee><port>/dev/ttyUSB111</port><numeroModule>13a20040a1b2c3</numeroModule></zigbee></pxs></listePxs>");
        // Le module connu : une impulsion toutes les 500 ms ; un module inconnu ; une puissance tous les 5 envois.
        Process coordinateur = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB111", "zigbee", "--intervalle-ms", "2000",
                "--module", "13a20040a1b2c3:50", "--module", "13a200400000ff:25", "--puissance", "1234");
        // Set before the daemon starts, so the serial library lists the stub's port. It stays set
        // for later tests in the same JVM.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB111");
        // Output is captured before the daemon starts, so the unknown-module message cannot be
        // missed.
        java.io.ByteArrayOutputStream sortie = BaseDeTest.captureSortie();
        try {
            b.lanceDemon();

            // At one frame every 2 s, 40 s leaves a wide margin for four rows.
            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 111", 4, 40000) >= 4);
            assertEquals("7200", b.valeur("SELECT DISTINCT round(P) FROM P1s WHERE IdPointMes = 111"));
            assertEquals("RX len 8 [03 00 01 01 32 32 32 32]", b.valeur("SELECT DISTINCT Message FROM historique_zigbee WHERE IdPointMes = 111"));
            // Frames from the unknown module are still logged, under point 0.
            assertEquals("RX len 12 [03 00 01 01 19 19 19 19 19 19 19 19]", b.valeur("SELECT DISTINCT Message FROM historique_zigbee WHERE IdPointMes = 0"));
            assertEquals("1234", b.valeur("SELECT DISTINCT Puissance FROM puissance_instantanees WHERE IdPointMes = 111"));
            assertTrue(BaseDeTest.attend(sortie, "13a200400000ff me parle mais je ne le connais pas.", 1000));
            File[] xml = new File(b.dossier, "xmlZigbee_out").listFiles();
            // Exactly one frame file must be written for the whole run.
            assertEquals(1, xml.length);
            assertTrue(xml[0].getName().startsWith("Trames zigbee."));
        } finally {
            coordinateur.destroy();
        }
    }
}
