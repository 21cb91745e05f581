package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Le récepteur wM-Bus Amber trouvé par le gestionnaire de ports, et l'envoi temps réel des trames. */
public class AmberTest {

    @Test
    public void lesTramesDuCompteurVontAuPointEnBaseEtAuServeur() throws Exception {
        BaseDeTest b = new BaseDeTest("amber", "<CarteAcquisition/>");
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')", "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (61,1)",
                "INSERT INTO pointmes_WMBUS VALUES (12345678,61,'X')");
        // Le serveur d'affichage en TLS, avec un certificat fait pour son nom.
        File ssl = Files.createTempDirectory("ssl").toFile();
        // Self-signed certificate valid two days, with its subject and SAN matching
        // affichage.example. Exit code 0 means openssl succeeded.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-keyout", ssl + "/cle.pem", "-out", ssl + "/cert.pem", "-subj", "/CN=affichage.example",
                "-addext", "subjectAltName=DNS:affichage.example").inheritIO().start().waitFor());
        // Le programme vérifie le certificat du serveur : la JVM fait confiance à celui-ci par son magasin.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt",
                "-alias", "affichage", "-file", ssl + "/cert.pem", "-keystore", ssl + "/confiance.p12", "-storetype", "PKCS12",
                "-storepass", "confiance").inheritIO().start().waitFor());
        // JVM-wide properties: they apply to every later TLS connection in this test JVM.
        System.setProperty("javax.net.ssl.trustStore", ssl + "/confiance.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "confiance");
        int port = BaseDeTest.portLibre();
        // TLS fixed on 443; the free plain port is the one contenu reads from.
        Process serveur = BaseDeTest.lanceServeur("--port", "" + port, "--tls-port", "443", "--cert", ssl + "/cert.pem", "--key", ssl + "/cle.pem");
        // Un compteur connu et un inconnu ; +10 impulsions toutes les 2 s.
        Process amber = BaseDeTest.lanceStub("peripheriques_serie.py", "/dev/ttyUSB61", "amber",
                "--module", "12345678:1000", "--module", "87654321:50", "--pas", "10", "--intervalle-ms", "2000");
        // Limits RXTX port discovery to the stub's device.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ttyUSB61");
        try {
            b.lanceDemon();

            // Wait up to 40 s for at least three per-second rows.
            assertTrue(b.attendLignes("SELECT count(*) FROM P1s WHERE IdPointMes = 61", 3, 40000) >= 3);
            // 5 impulsions par seconde : 18000 par heure.
            assertEquals(18000, Double.parseDouble(b.valeur("SELECT avg(P) FROM P1s WHERE IdPointMes = 61")), 18000 * 0.03);
            // The unknown module's frames are kept in history, but the next checks require that it
            // gets no index and is not sent.
            assertTrue(b.nombre("SELECT count(*) FROM historique_trameWmBus WHERE IdModule = 87654321") > 0);
            assertEquals("1", b.valeur("SELECT count(*) FROM lastIndex WHERE IdPointMes = 61 AND Variable = 'wmbus'"));
            assertEquals("0", b.valeur("SELECT count(*) FROM lastIndex WHERE IdPointMes <> 61"));
            List<String> c = BaseDeTest.contenu(port);
            // nb runs from 1000 to 1090: the known module starts at 1000 and adds 10 per frame.
            assertTrue(c.toString(), c.stream().anyMatch(l -> l.matches("wmbus;\\[\\{\"nb\": 10[0-9]0, \"id\": 12345678, \"ts\": [0-9.]+\\}.*")));
            assertTrue(c.stream().noneMatch(l -> l.contains("87654321")));
        } finally {
            amber.destroy();
            serveur.destroy();
        }
    }
}
