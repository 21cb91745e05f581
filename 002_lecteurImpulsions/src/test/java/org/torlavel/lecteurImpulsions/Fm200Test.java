package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Le FM200 trouvé par le gestionnaire de ports, sur le FM200 de remplacement. */
public class Fm200Test {

    @Test
    public void lesIntervallesDuFm200DonnentLesPuissances() throws Exception {
        BaseDeTest b = new BaseDeTest("fm200", "<CarteAcquisition><fm200/></CarteAcquisition>");
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')", "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (51,1)",
                "INSERT INTO pointmes_fm200 VALUES (51,'X*2')");
        Process fm200 = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB51", "fm200", "--intervalle-ms", "500");
        // The serial library only scans the ports listed in this property, so the stub's device
        // must be named here before the daemon starts.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB51");
        try {
            b.lanceDemon();

            // At least four rows are awaited so that the row before the newest one, read below,
            // exists.
            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 51", 4, 40000) >= 4);
            // 2 impulsions par seconde, ratio 2 : 14400 par heure.
            assertEquals("14400", b.valeur("SELECT round(P) FROM P1s WHERE IdPointMes = 51 ORDER BY DateTime DESC LIMIT 1 OFFSET 1"));
        } finally {
            // The stub is stopped even when an assertion fails, so it does not keep the port for
            // the next test.
            fm200.destroy();
        }
    }
}
