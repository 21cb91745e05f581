package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Le FM300 configuré et lu par le gestionnaire de ports, sur le FM300 de remplacement. */
public class Fm300Test {

    @Test
    public void intervallesDuFm300PuisCoupureQuandIlSeTait() throws Exception {
        BaseDeTest b = new BaseDeTest("fm300", "");
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee,TypeEquipement) VALUES (81,1,'fm300')");
        // Une impulsion toutes les 500 ms (32/64 s), puis plus rien après 10 s d'enregistrement.
        Process fm300 = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyACM81", "fm300", "--intervalle-ms", "500", "--silence-apres", "10");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyACM81");
        // Output is captured before the daemon starts, so the cut message logged later is not
        // missed.
        java.io.ByteArrayOutputStream sortie = BaseDeTest.captureSortie();
        try {
            b.lanceDemon();

            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 81", 4, 30000) >= 4);
            // No ratio row is inserted: 500 ms between pulses is 2 per second, 7200 per hour,
            // within 3 %.
            assertEquals(7200, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 81")), 7200 * 0.03);
            // The stub goes quiet after 10 s and the cut is logged after 30 s of silence, so 60 s
            // leaves room for both delays.
            assertTrue(BaseDeTest.attend(sortie, "Le FM300 n'a pas communiqué depuis 30secs, dans le doute je coupe", 60000));
        } finally {
            fm300.destroy();
        }
    }
}
