package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** L'outil de banc TestAmber, sur COM22 relié au récepteur wM-Bus de remplacement. */
public class TestAmberTest {

    @Test
    public void detecteLeRecepteurEtAfficheLesTrames() throws Exception {
        File dossier = Files.createTempDirectory("testamber").toFile();
        Process amber = BaseDeTest.lanceStub("peripheriques_serie.py", dossier + "/COM22", "amber",
                "--module", "12345678:1000", "--pas", "10", "--intervalle-ms", "500");
        // The tool runs in its own JVM on the test classpath, from the temporary folder, so the
        // relative port name COM22 points at the stub's port in that folder. Standard error is
        // merged so the detection message is read wherever it is printed.
        Process outil = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-Dgnu.io.rxtx.SerialPorts=COM22", "-cp", System.getProperty("java.class.path"),
                "org.torlavel.lecteurImpulsions.TestAmber").directory(dossier).redirectErrorStream(true).start();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(outil.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sortie = new StringBuilder();
            int trames = 0;
            // Reading stops at the third matching frame, so the test does not wait for the tool to
            // end; if the output closes first, the count check fails.
            for (String l = r.readLine(); l != null && trames < 3; l = r.readLine()) {
                sortie.append(l).append('\n');
                // id 12345678 en BCD petit-boutiste aux octets 13-16, compteur à partir de l'octet 29.
                if (l.matches(".*Je reçois la trame FF03[0-9A-F]{22}78563412[0-9A-F]{16}2F2F0E05[0-9]{12}0{14}")) {
                    trames++;
                }
            }
            assertTrue(sortie.toString(), sortie.indexOf("Je détecte un WmBus sur COM22") >= 0);
            assertTrue(sortie.toString(), trames == 3);
        } finally {
            // Both processes are stopped even when an assertion fails, so neither keeps the port
            // open for later tests.
            outil.destroy();
            amber.destroy();
        }
    }
}
