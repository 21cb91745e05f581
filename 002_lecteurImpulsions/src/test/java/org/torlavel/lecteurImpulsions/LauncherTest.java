package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Démarrage et arrêt du démon, avec une carte simulée. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

    /**
     * Shared by the tests, which run in name order: c_ stops the daemon that a_ and b_ still need
     * running.
     */
    static BaseDeTest b;
    static Launcher demon;

    @BeforeClass
    public static void demarre() throws Exception {
        b = new BaseDeTest("launcher", "<pathTempsReelBase>DIR/ecranA;DIR/ecranB</pathTempsReelBase><listePxs>"
                + "<pxs type=\"factice\" ecouter=\"true\" afficheTempsReel=\"true\"><IdPointMes>21</IdPointMes>"
                + "<intervale>250</intervale><variation>1</variation><palier>1</palier></pxs></listePxs>");
        // DIR is replaced by the real folder path, which only exists once BaseDeTest has written
        // config.xml.
        String config = new String(Files.readAllBytes(new File(b.dossier, "config.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(b.dossier, "config.xml").toPath(), config.replace("DIR", b.dossier.getPath()).getBytes(StandardCharsets.UTF_8));
        // Both real-time folders named in pathTempsReelBase must exist before the daemon starts.
        new File(b.dossier, "ecranA").mkdir();
        new File(b.dossier, "ecranB").mkdir();
        // Un verrou de port série laissé par une exécution précédente.
        new File("/var/lock").mkdirs();
        // The daemon must remove this stale port lock at start; a_ checks that it is gone.
        Files.write(new File("/var/lock/LCK..ttyUSB98").toPath(), new byte[0]);
        demon = b.lanceDemon();
    }

    @Test
    public void a_demarrageEcritSesFichiersEtPrendLeVerrou() throws Exception {
        assertTrue(new File(b.dossier, "error.log").exists());
        assertTrue(demon.pidFile.exists());
        assertFalse(new File("/var/lock/LCK..ttyUSB98").exists());
        for (String ecran : new String[]{"ecranA", "ecranB"}) {
            String info = new String(Files.readAllBytes(new File(b.dossier, ecran + "/info.xml").toPath()), StandardCharsets.UTF_8);
            // Each ';'-separated path of pathTempsReelBase gets an info.xml naming point 21, shown
            // in real time.
            assertTrue(info, info.contains("<info><idpointmes>21</idpointmes></info>"));
        }

        ByteArrayOutputStream sortie = BaseDeTest.captureSortie();
        // A second Launcher finds the running instance, quits, and builds no card.
        Launcher second = new Launcher();
        assertTrue(BaseDeTest.attend(sortie, "Une instance du programme est probablement deja en cours, je sors.", 1000));
        assertTrue(second.carteAcquisitions.isEmpty());
    }

    @Test
    public void b_carteSimuleeEmetAuRythmeDemande() throws Exception {
        assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 21", 5, 10000) >= 5);
        // Une impulsion toutes les 250 ms (+1 %) : environ 4 par seconde, soit 14400 par heure.
        assertEquals(14400, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 21")), 14400 * 0.02);
    }

    @Test
    public void c_supprimerLeFichierPidArreteTout() throws Exception {
        // Deleting the pid file is the stop signal. The loop polls every 200 ms for at most 10 s.
        demon.pidFile.delete();
        for (long fin = System.currentTimeMillis() + 10000; demon.isRunning() && System.currentTimeMillis() < fin; ) {
            Thread.sleep(200);
        }
        assertFalse(demon.isRunning());
        for (CarteAcquisition c : demon.carteAcquisitions) {
            assertFalse(c.isAlive());
        }
        assertFalse(Db.getInstance(Db.TYPE_DATA).running || Db.getInstance(Db.TYPE_CONFIG).running);
    }
}
