package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** La carte son, sur le périphérique ALSA par défaut qui lit le fichier de stubs/son_impulsions.py. */
public class CarteAudioTest {

    @Test
    public void lesSalvesDuSonDeviennentDesImpulsions() throws Exception {
        // Detection threshold and minimum bump length. Channel carteSon feeds point 31.
        BaseDeTest b = new BaseDeTest("carte_son", "<seuilDetectionAudio>50</seuilDetectionAudio><dureeMinBosseAudio>5</dureeMinBosseAudio>"
                + "<listePxs><pxs ecouter=\"true\"><IdPointMes>31</IdPointMes><nomCanal>carteSon</nomCanal></pxs></listePxs>");
        // Une salve toutes les 200 ms pendant 4 s, sur un fond à -1 (échantillons signés).
        List<String> cmd = new ArrayList<String>(java.util.Arrays.asList("python3", "stubs/son_impulsions.py", "/tmp/lecteurImpulsions/son.raw", "--fond", "-1"));
        // 21 bursts, from 1000 to 5000 ms every 200 ms.
        for (int t = 1000; t <= 5000; t += 200) {
            cmd.add("" + t);
        }
        // The sound file is written, and must exit with 0, before the daemon starts.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());

        b.lanceDemon();

        assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 31", 3, 10000) >= 3);
        // 5 impulsions par seconde : 18000 par heure pour chaque seconde pleine.
        assertTrue(b.nombre("SELECT count(*) FROM P1s WHERE IdPointMes = 31 AND round(P) = 18000") >= 3);
        // No second may exceed 5 pulses; partial seconds at either end can only count fewer.
        assertEquals(0, b.nombre("SELECT count(*) FROM P1s WHERE IdPointMes = 31 AND round(P) > 18000"));
    }
}
