package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** La carte Arduino ouverte directement, quand un point actif n'est pas sur une Arduino. */
public class ArduinoTest {

    @Test
    public void impulsionsEtLecturesDeLaCarte() throws Exception {
        BaseDeTest b = new BaseDeTest("arduino", "<CarteAcquisition><arduino/></CarteAcquisition>");
        // Point 73 is active but not on an Arduino, which is the case where the card is opened
        // directly.
        b.pointsArduino(73);
        Process carte = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB71", "arduino",
                "--carte", "7", "--impulsion", "Iv01:250", "--lecture", "La02:3.5");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB71");
        try {
            b.lanceDemon();

            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 71", 3, 40000) >= 3);
            // 4 impulsions par seconde : 14400 par heure ; la lecture passe par sa formule X*2.
            assertEquals(14400, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 71")), 14400 * 0.05);
            // Up to 5 s for two per-second reading rows.
            assertTrue(b.attendLignes("SELECT count(*) FROM V1s WHERE IdPointMes = 72", 2, 5000) >= 2);
            // 3.5 from La02 through X*2 gives 7.
            assertEquals("7", b.valeur("SELECT DISTINCT V FROM V1s WHERE IdPointMes = 72"));
        } finally {
            carte.destroy();
        }
    }
}
