package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** Uploader lancé comme par cron, vers le serveur central de remplacement. */
public class UploaderTest {

    BaseDeTest b;
    Process serveur;
    int port;

    /**
     * Extra server arguments come after the free port. The "PORT" placeholder in the config
     * elements is replaced by that port.
     */
    void prepare(String nom, String elementsConfig, String... argsServeur) throws Exception {
        port = BaseDeTest.portLibre();
        String[] args = new String[argsServeur.length + 2];
        args[0] = "--port";
        args[1] = "" + port;
        System.arraycopy(argsServeur, 0, args, 2, argsServeur.length);
        serveur = BaseDeTest.lanceServeur(args);
        b = new BaseDeTest(nom, elementsConfig.replace("PORT", "" + port));
        // Point 5 has RapportT 2 and point 6 has 1. Sent P1m values are multiplied by it: point
        // 5's 1 and 3 arrive as 2 and 6, while point 6's 4 and 5 arrive unchanged.
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee,Actif,RapportT) VALUES (5,1,1,2),(6,1,1,1)",
                "INSERT INTO pointmes_radio (IdPointMes,numeroModule,TypeTache) VALUES (6,77,'interval')",
                "INSERT INTO P1m VALUES (5,'2026-12-10 10:00:00',1),(5,'2026-12-10 10:01:00',2),(5,'2026-12-10 10:02:00',3),"
                        + "(6,'2026-12-10 10:00:00',4),(6,'2026-12-10 10:01:00',5)",
                "INSERT INTO historique_trameRadio VALUES (6,'2026-12-10 10:00:30',120,1,0,0,77,0,0,0,9,1,10,11),"
                        + "(6,'2026-12-10 10:01:30',250,1,0,0,77,0,0,0,12,2,20,21)");
    }

    static final String UPLOAD = "<upload actif=\"true\"><host>127.0.0.1:PORT</host><subdir>upload</subdir>"
            + "<login>box</login><password>pw</password></upload>";

    String uploader(String... args) throws Exception {
        return BaseDeTest.lanceMain(Collections.<String, String>emptyMap(), "Uploader", args);
    }

    @After
    public void arreteServeur() {
        // This is null when prepare failed before the server started.
        if (serveur != null) {
            serveur.destroy();
        }
    }

    @Test
    public void envoieToutPuisSeulementLesNouvellesMesures() throws Exception {
        prepare("upload", UPLOAD);

        String sortie = uploader("--config", b.dossier.getPath());

        assertTrue(sortie, sortie.contains("Fin du processus d'upload"));
        List<String> c = BaseDeTest.contenu(port);
        // 7 is every row: 3 P1m rows for point 5, 2 for point 6 and 2 trameRadio rows.
        assertTrue(c.toString(), c.containsAll(Arrays.asList("P1m;5;2026-12-10 10:00:00;2", "P1m;5;2026-12-10 10:02:00;6",
                "P1m;6;2026-12-10 10:00:00;4", "P1m;6;2026-12-10 10:01:00;5",
                "trameRadio;6;2026-12-10 10:00:30;120;1,0,0,77,0,0,0,9,1,10,11", "requete;sendData;7", "requete;sendFile;7")));

        // Deux nouvelles mesures : seules elles partent, avec la dernière déjà reçue de chaque point.
        b.sql("INSERT INTO P1m VALUES (5,'2026-12-10 10:03:00',7),(5,'2026-12-10 10:04:00',8)");
        // Two new rows plus the last row already received for each of the three point/type pairs
        // gives 5. The new 8 arrives as 16 through RapportT 2.
        uploader("--config", b.dossier.getPath());

        c = BaseDeTest.contenu(port);
        assertTrue(c.toString(), c.contains("P1m;5;2026-12-10 10:04:00;16"));
        // The server logs the request counts last.
        assertEquals(Arrays.asList("requete;sendData;5", "requete;sendFile;5"), c.subList(c.size() - 2, c.size()));
    }

    @Test
    public void gprsComposeEnvoieLeZipSeulementPuisRaccroche() throws Exception {
        prepare("gprs", UPLOAD);

        // With --gprs only the zip is sent. One historique_GPRS row must record both sent and
        // received bytes.
        String sortie = uploader("--config", b.dossier.getPath(), "--gprs");

        List<String> c = BaseDeTest.contenu(port);
        assertTrue(sortie + c, c.contains("requete;sendFile;7"));
        assertFalse(c.toString(), c.toString().contains("sendData"));
        assertEquals(1, b.nombre("SELECT count(*) FROM historique_GPRS WHERE Sent > 0 AND Received > 0"));
    }

    @Test
    public void gprsEchoueApresSesEssaisSansRienEnvoyer() throws Exception {
        prepare("gprs_panne", UPLOAD);

        // WVDIAL_PANNE makes the dial-up fail. The uploader must give up without sending or
        // logging any GPRS session.
        String sortie = BaseDeTest.lanceMain(Collections.singletonMap("WVDIAL_PANNE", "sim"), "Uploader",
                "--config", b.dossier.getPath(), "--gprs");

        assertTrue(sortie, sortie.contains("Je n'ai pas pu ouvrir la connexion."));
        // The -1 limit keeps a trailing empty piece, so pieces minus one is the number of
        // messages: three attempts.
        assertEquals(3, sortie.split("Problème de connexion", -1).length - 1);
        assertTrue(BaseDeTest.contenu(port).isEmpty());
        assertEquals(0, b.nombre("SELECT count(*) FROM historique_GPRS"));
    }

    @Test
    public void maintenanceInstalleLePaquetEtChercheLesPrevisions() throws Exception {
        File paquets = Files.createTempDirectory("paquets").toFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(paquets, "maj.zip")));
        zip.putNextEntry(new ZipEntry("bin/outil.sh"));
        zip.write("echo maj\n".getBytes(StandardCharsets.UTF_8));
        zip.close();
        // Forecasts are dated tomorrow. The row for point 7, which is not in pointmes, must be
        // dropped, leaving one row.
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DAY_OF_YEAR, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(demain.getTime());
        File previsions = File.createTempFile("previsions", ".csv");
        Files.write(previsions.toPath(), ("5;" + date + ";-2.5;meteo-test\n7;" + date + ";9;meteo-test\n").getBytes(StandardCharsets.UTF_8));
        // The server hands out the package from this folder. Its entry bin/outil.sh must be
        // extracted under the config folder.
        prepare("maintenance", UPLOAD, "--port", "80", "--paquets", paquets.getPath(), "--previsions", previsions.getPath());
        b.sql("UPDATE pointmes SET AffichageTempsReel = 1",
                "INSERT INTO profil_energie (IdPointMes, Coefficient) VALUES (5, 2), (6, 3)");

        String sortie = uploader("--config", b.dossier.getPath());

        assertTrue(sortie, sortie.contains("Fin du processus d'upload"));
        assertEquals("echo maj\n", new String(Files.readAllBytes(new File(b.dossier, "bin/outil.sh").toPath()), StandardCharsets.UTF_8));
        assertTrue(BaseDeTest.contenu(port).toString(), BaseDeTest.contenu(port).contains("retour;Fichiers installés : bin/outil.sh;"));
        assertEquals("5 " + date + " -2.5 meteo-test", b.valeur("SELECT concat_ws(' ', IdPointMes, Date, T, Source) FROM T24h_prevision"));
        assertEquals(1, b.nombre("SELECT count(*) FROM T24h_prevision"));
    }

    @Test
    public void sansPaquetRienNestInstalle() throws Exception {
        prepare("sans_paquet", UPLOAD, "--paquets", Files.createTempDirectory("vide").toString());

        String sortie = uploader("--config", b.dossier.getPath());

        assertTrue(sortie, sortie.contains("Fin du processus d'upload"));
        // With an empty package folder, the config folder must end with only config.xml: nothing
        // extracted or left behind.
        assertEquals(Collections.singletonList("config.xml"), Arrays.asList(b.dossier.list()));
        assertFalse(BaseDeTest.contenu(port).toString().contains("retour;"));
    }

    @Test
    public void uploadDesactiveLeDitEtSArrete() throws Exception {
        // Only the upload element carries actif, so this replace switches off just the upload.
        prepare("sans_upload", UPLOAD.replace("actif=\"true\"", "actif=\"false\""));

        String sortie = uploader("--config", b.dossier.getPath());

        assertTrue(sortie, sortie.contains("Problème avec la définition de l'upload."));
        // A disabled upload must be reported as a message, not as a stack trace.
        assertFalse(sortie, sortie.contains("Exception"));
        assertTrue(BaseDeTest.contenu(port).isEmpty());
    }
}
