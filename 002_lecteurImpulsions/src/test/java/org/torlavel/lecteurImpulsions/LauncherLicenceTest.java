package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Le démarrage du démon refuse sur une machine sans licence. */
public class LauncherLicenceTest {

    @Test
    public void mainRefuseSansLicenceEtNeDemarreRien() throws Exception {
        File pid = new File("/var/run/lecteurImpulsion.pid");
        // Removes a pid file left by another run, so the last assertion only reflects this launch.
        pid.delete();
        // Output and errors of the child JVM go to one file, read once it has exited.
        File sortie = File.createTempFile("launcher", ".log");
        // Le programme tel qu'il est lancé : sa propre JVM, ses classes dans un seul dossier.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "org.torlavel.lecteurImpulsions.Launcher").redirectErrorStream(true).redirectOutput(sortie).start();

        // The refusal still exits with status 0.
        assertEquals(0, p.waitFor());
        String log = new String(Files.readAllBytes(sortie.toPath()), StandardCharsets.UTF_8);
        // The refusal is logged at SEVERE level with message 1.
        assertTrue(log, log.contains("SEVERE: " + Messages_fr.getMessage(1)));
        assertFalse("aucun Launcher construit", log.contains("Demarrage de lecteurImpulsion"));
        assertFalse(pid.exists());
    }
}
