package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Les règles sur lesquelles reposent les points : voies NI, découpage des intervalles, moyennes 1 min et 10 min. */
public class ReglesVxsTest {

    static BaseDeTest b;
    /** Le début d'une minute (et d'une dizaine de minutes). */
    static final long T0 = 1800000000000L;

    @BeforeClass
    public static void bases() throws Exception {
        b = new BaseDeTest("regles_vxs", "");
        GestionnaireConfig.getInstance(b.dossier.getPath());
    }

    @Test
    public void voiesNiRegroupeesEnPlagesParDevice() throws Exception {
        CarteAcquisitionExe c = new CarteAcquisitionExe("/opt/li/", 1, 1);
        assertEquals("\"\"", c.getStringEntreesTxs());
        for (String canal : new String[]{"Dev1/ai8", "Dev1/ai0", "Dev1/ai2", "Dev1/ai1", "Dev1/ai5", "Dev1/ai7", "Dev2/ai3"}) {
            c.add((Vxs) new PxsNi(1, 1, 1, canal, false));
        }
        c.add(new Txs(2, 1, "Dev1/ai3", false));
        c.add(new Txs(3, 1, "Dev2/ai4", false));

        // Dev1 channels are sorted, and each consecutive run is written as first:last: ai0, ai1,
        // ai2 give ai0:2. Dev2 channels are not in the string.
        assertEquals("Dev1/ai0:2,Dev1/ai5,Dev1/ai7:8", c.getStringEntreesPxs());
        // Only 6 of the 7 added points are kept.
        assertEquals(6, c.listePxs.size());
        assertEquals("Dev1/ai3", c.getStringEntreesTxs());
    }

    @Test
    public void intervallesRepartisSurLesSecondes() throws Exception {
        VxsImpulsionsFilaire v = new VxsImpulsionsFilaire(41, "P", 1, 1.0, false);
        v.setDebut(T0 + 10000);
        // 4 impulsions par seconde, un trou de 2 s à cheval sur trois secondes, puis 2 par seconde.
        for (double i : new double[]{250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 2000, 500, 500}) {
            v.addValue(i);
        }
        // Ten 250 ms steps fill second 11 (4 pulses, 14400). Second 12 holds two full steps plus
        // 500 ms of the 2000 ms gap: 2.25 × 3600 = 8100. Second 13 holds 1000 ms of the gap: 0.5 ×
        // 3600 = 1800. Second 14 holds 0.25 + 1 pulses: 4500.
        assertEquals("{1800000011000=14400.0, 1800000012000=8100.0, 1800000013000=1800.0, 1800000014000=4500.0}", v.v1s.toString());
    }

    @Test
    public void moyennesMinuteEtDixMinutes() throws Exception {
        VxsImpulsionsFilaire v = new VxsImpulsionsFilaire(42, "P", 1, 1.0, false);
        for (int s = 0; s <= 60; s++) {
            // The value at second 60 closes minute 0: the mean of 0 to 59 is 29.5.
            v.addV1s(T0 + s * 1000, s);
        }
        assertEquals(29.5f, v.v1m.get(T0), 0);
        for (int m = 1; m < 10; m++) {
            v.addV1m(T0 + m * 60000, 100);
        }
        // (29.5 + 9 x 100) / 10
        assertEquals(92.95f, v.v10m.get(T0), 0.001);
        // Ten minute rows, and the ten-minute row written once its tenth minute arrives.
        assertEquals(10, b.attendLignes("SELECT count(*) FROM P1m WHERE IdPointMes = 42", 10, 5000));
        assertEquals("92.95", b.valeur("SELECT round(P, 2) FROM P10m WHERE IdPointMes = 42 AND DateTime = FROM_UNIXTIME(" + T0 / 1000 + ")"));
    }

    @Test
    public void temperaturesMoyenneDixMinutes() throws Exception {
        Txs t = new Txs(43, 1, "Dev1/ai7", false);
        for (int m = 0; m <= 10; m++) {
            // Minute 10 closes the first block: the mean of 0 to 9 is 4.5. All 11 minutes are
            // stored.
            t.addT1m(T0 + m * 60000, m);
        }
        assertEquals(4.5f, t.v10m.get(T0), 0);
        assertEquals("4.5", b.valeur("SELECT T FROM t10m WHERE IdPointMes = 43 AND DateTime = FROM_UNIXTIME(" + T0 / 1000 + ")"));
        assertEquals("11", b.valeur("SELECT count(*) FROM t1m WHERE IdPointMes = 43"));
    }

    @Test
    public void temperaturesDePlusieursMinutesEtDizainesEnUneFois() throws Exception {
        Txs t = new Txs(45, 1, "Dev1/ai7", false);
        // minute 0 sans sa seconde 59 (valeurs 0 à 58), minute 1 complète à 100
        for (int s = 0; s < 120; s++) {
            if (s != 59) {
                // Minute 0 lacks second 59, so its mean covers 0 to 58 only: 29.
                t.v1s.put(T0 + s * 1000, s < 60 ? (float) s : 100f);
            }
        }
        t.creerT1m();
        assertEquals(29f, t.v1m.get(T0), 0.001);
        assertEquals(100f, t.v1m.get(T0 + 60000), 0);
        // Both complete minutes are consumed, leaving no seconds behind.
        assertEquals(0, t.v1s.size());

        Txs d = new Txs(46, 1, "Dev1/ai7", false);
        for (int m = 0; m < 20; m++) {
            // Twenty minutes form two blocks. The second, minutes 10 to 19, averages 14.5 under T0
            // + 600000.
            d.v1m.put(T0 + m * 60000, (float) m);
        }
        d.creerT10m();
        assertEquals(14.5f, d.v10m.get(T0 + 600000), 0);
    }

    @Test
    public void lecturesToutesLesCinqSecondes() throws Exception {
        VxsLectureAnalogique v = new VxsLectureAnalogique(47, 1, false, "V", "X");
        for (int s = 0; s <= 120; s += 5) {
            // One reading every 5 s: 25 values, 12 per minute.
            v.addV1s(T0 + s * 1000, s < 60 ? 10 : 20);
        }
        assertEquals(10f, v.v1m.get(T0), 0);
        assertEquals(20f, v.v1m.get(T0 + 60000), 0);
        // la valeur de la minute en cours attend la fin de sa minute
        assertEquals("[" + (T0 + 120000) + "]", v.v1s.keySet().toString());

        VxsLectureAnalogique d = new VxsLectureAnalogique(48, 1, false, "V", "X");
        for (int m = 0; m < 20; m++) {
            d.v1m.put(T0 + m * 60000, (float) m);
        }
        d.creerV10m();
        assertEquals(14.5f, d.v10m.get(T0 + 600000), 0);
    }
}
