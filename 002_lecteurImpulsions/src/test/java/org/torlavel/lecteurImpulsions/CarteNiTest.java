package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** La carte NI (programme carteacquisitionexe de remplacement), ses températures et le mode démo. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarteNiTest {

    /**
     * Shared by all tests. Name order runs a_ to d_ in sequence, and d_ stops the daemon, so it
     * must stay last.
     */
    static BaseDeTest b;
    static Launcher demon;

    @BeforeClass
    public static void demarre() throws Exception {
        b = new BaseDeTest("carte_ni", "<listePxs>"
                + "<pxs ecouter=\"true\"><IdPointMes>11</IdPointMes><ratioCompteur>0.5</ratioCompteur><carteNI><nomCanal>Dev1/ai0</nomCanal></carteNI></pxs>"
                + "<pxs ecouter=\"true\"><IdPointMes>12</IdPointMes><nomCanal>Dev1/ai1</nomCanal></pxs>"
                + "<pxs ecouter=\"true\"><IdPointMes>13</IdPointMes><nomCanal>Dev1/ai2</nomCanal><modeDemo>true</modeDemo></pxs>"
                + "</listePxs><listeTxs><txs ecouter=\"true\"><IdPointMes>14</IdPointMes><nomCanal>Dev1/ai7</nomCanal></txs>"
                // Dev2 : une carte qui n'a que des températures.
                + "<txs ecouter=\"true\"><IdPointMes>15</IdPointMes><nomCanal>Dev2/ai3</nomCanal></txs></listeTxs>");
        // Two demo minutes, expected to be copied onto the previous working day.
        b.sql("INSERT INTO courbeDemo VALUES ('2000-01-01 00:00:00', 100), ('2000-01-01 00:01:00', 110)");
        // Une impulsion toutes les 500 ms, les 15 dernières minutes rattrapées d'un coup.
        b.installeStub("carteacquisitionexe", "bin/carteacquisitionexe", "NI_INTERVALLE_MS=500 NI_DEPART=900 NI_TENSION=2.5");
        // Started once for the whole class.
        demon = b.lanceDemon();
    }

    @Test
    public void a_impulsionsSelonLeRythmeEtLeRatio() throws Exception {
        // Both pulse points must reach ten-minute rows within 30 s, which relies on the 900 s
        // catch-up.
        assertEquals(2, b.attendLignes("SELECT count(DISTINCT IdPointMes) FROM P10m WHERE IdPointMes IN (11, 12)", 2, 30000));
        assertTrue(b.attendLignes("SELECT count(*) FROM P1m WHERE IdPointMes = 12", 14, 30000) >= 14);
        // 2 impulsions par seconde, ratio 0.5 puis 1 : 3600 et 7200 par heure.
        for (String table : new String[]{"P1s", "P1m", "P10m"}) {
            // Rows from the last 2 minutes are left out, since they may still be filling.
            assertEquals(table, "3600", b.valeur("SELECT round(avg(P)) FROM " + table + " WHERE IdPointMes = 11 AND DateTime < now() - INTERVAL 2 MINUTE"));
            assertEquals(table, "7200", b.valeur("SELECT round(avg(P)) FROM " + table + " WHERE IdPointMes = 12 AND DateTime < now() - INTERVAL 2 MINUTE"));
        }
    }

    @Test
    public void b_modeDemoRecopieLaCourbe() throws Exception {
        Calendar veille = Calendar.getInstance();
        // Monday goes back 3 days to Friday; any other day goes back one.
        veille.add(Calendar.DAY_OF_YEAR, veille.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? -3 : -1);
        String jour = new SimpleDateFormat("yyyy-MM-dd").format(veille.getTime());
        assertEquals("100 110", b.valeur("SELECT group_concat(P ORDER BY DateTime SEPARATOR ' ') FROM P1m WHERE IdPointMes = 13 AND DateTime LIKE '" + jour + "%'"));
        // The ten-minute value is the mean of 100 and 110.
        assertEquals("105", b.valeur("SELECT P FROM P10m WHERE IdPointMes = 13 AND DateTime = '" + jour + " 00:00:00'"));
    }

    @Test
    public void c_temperatureMoyenneParMinute() throws Exception {
        // Up to 75 s, so that a whole minute can close.
        assertEquals(1, b.attendLignes("SELECT count(*) FROM t1m WHERE IdPointMes = 14", 1, 75000));
        // 2,5 V : 319,55 K, soit 46,40 °C.
        assertEquals(46.40, Double.parseDouble(b.valeur("SELECT T FROM t1m WHERE IdPointMes = 14")), 0.01);
        assertEquals(1, b.attendLignes("SELECT count(*) FROM t1m WHERE IdPointMes = 15", 1, 5000));
    }

    @Test
    public void d_arretParLeFichierPidArreteLeProgramme() throws Exception {
        // Deleting the pid file is the stop signal.
        demon.pidFile.delete();
        long fin = System.currentTimeMillis() + 10000;
        while (demon.isRunning() && System.currentTimeMillis() < fin) {
            Thread.sleep(200);
        }
        assertFalse(demon.isRunning());
        // Time for the card program to exit after the stop.
        Thread.sleep(1000);
        // Le programme de la carte a reçu ses "a" et s'est arrêté.
        assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.isAlive()
                && p.info().commandLine().orElse("").contains("carteacquisitionexe")));
        // Both database workers must have stopped too.
        assertFalse(Db.getInstance(Db.TYPE_DATA).running || Db.getInstance(Db.TYPE_CONFIG).running);
    }
}
