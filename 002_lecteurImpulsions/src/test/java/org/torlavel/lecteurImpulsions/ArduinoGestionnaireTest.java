package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Les cartes Arduino trouvées par le gestionnaire de ports (tous les points sont sur Arduino), et l'affichage d'état. */
public class ArduinoGestionnaireTest {

    @Test
    public void cartesReconnuesParLeGestionnaireEtAffichees() throws Exception {
        // afficherInfo makes the daemon print the state lines checked below.
        BaseDeTest b = new BaseDeTest("arduino_gest", "<CarteAcquisition><arduino/></CarteAcquisition><afficherInfo>true</afficherInfo>");
        b.pointsArduino();
        Process carte = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB72", "arduino",
                "--carte", "7", "--impulsion", "Iv01:250", "--lecture", "La02:3.5");
        // Card 9 has no row in pointmes_arduino, so it should be set aside.
        Process sansPoint = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB73", "arduino", "--carte", "9", "--lecture", "La01:1");
        // Colon-separated list: both stub devices are scanned.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB72:/dev/ttyUSB73");
        // Capture starts before the daemon so its early output is not missed.
        java.io.ByteArrayOutputStream sortie = BaseDeTest.captureSortie();
        try {
            b.lanceDemon();

            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 71", 3, 40000) >= 3);
            // 14400 = 4 pulses per second × 3600; the 5% tolerance is ±720.
            assertEquals(14400, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 71")), 14400 * 0.05);
            assertTrue(b.attendLignes("SELECT count(*) FROM V1s WHERE IdPointMes = 72", 2, 5000) >= 2);
            // La02 reads 3.5, and the formula X*2 stores 7.
            assertEquals("7", b.valeur("SELECT DISTINCT V FROM V1s WHERE IdPointMes = 72"));
            // La carte 9 n'a aucun point : elle est mise de côté.
            assertTrue(BaseDeTest.attend(sortie, "Aucun idpointmes à configurer pour la carte 9", 30000));
            // L'affichage d'état liste les points du gestionnaire de ports.
            assertTrue(BaseDeTest.attend(sortie, "Pxs : IdPointMes 71", 5000));
            assertTrue(BaseDeTest.attend(sortie, "V : IdPointMes 72", 5000));
        } finally {
            carte.destroy();
            sansPoint.destroy();
        }
    }
}
