package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Le rejeu des trames radio enregistrées d'un point (radio factice). */
public class RadioRejeuTest {

    @Test
    public void lesTramesStockeesRefontLesMesures() throws Exception {
        // The factice element with idpm 105 makes point 104 replay the stored frames of point 105.
        BaseDeTest b = new BaseDeTest("radio_rejeu", "<nomBD>test_radio_rejeu</nomBD><loginBD>root</loginBD><passwordBD></passwordBD>"
                + "<listePxs><pxs ecouter=\"true\"><IdPointMes>104</IdPointMes><radio><port>ttyUSB0</port><numeroModule>1004</numeroModule>"
                + "<factice idpm=\"105\">true</factice></radio></pxs></listePxs>");
        // Dix minutes de trames du point 105 : +20 impulsions toutes les 10 s.
        b.sql("INSERT INTO historique_trameRadio SELECT 105, now() - INTERVAL (600 - seq * 10) SECOND, 0, 1, 0, 3, 236, 0,"
                + " (seq * 20) DIV 65536, (seq * 20) DIV 256 % 256, seq * 20 % 256, seq, 0, 0 FROM seq_0_to_59",
                "INSERT INTO P1s VALUES (104, now() - INTERVAL 1 SECOND, 99999)");

        b.lanceDemon();

        // 500 of the 600 replayed seconds are enough to judge the values.
        assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 104", 500, 20000) >= 500);
        // 20 pulses every 10 s is 2 per second, 7200 per hour. Only this one value may remain, so
        // the 99999 row inserted above must not survive.
        assertEquals("7200", b.valeur("SELECT DISTINCT round(P) FROM P1s WHERE IdPointMes = 104"));
        // Ten minutes of frames give at least 8 minute rows.
        assertTrue(b.nombre("SELECT count(*) FROM P1m WHERE IdPointMes = 104") >= 8);
    }
}
