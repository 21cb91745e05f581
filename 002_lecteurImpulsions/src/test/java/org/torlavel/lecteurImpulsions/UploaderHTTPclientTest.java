package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Les règles du client d'upload : réponse des derniers index, limites POST et zip, proxy de config.xml. */
public class UploaderHTTPclientTest {

    static BaseDeTest b;
    static Process serveur;
    static int port;

    @BeforeClass
    public static void prepare() throws Exception {
        port = BaseDeTest.portLibre();
        serveur = BaseDeTest.lanceServeur("--port", "" + port);
        // Le serveur central n'a pas de nom résolu : seul le proxy de config.xml mène au serveur de remplacement.
        b = new BaseDeTest("client_http", "<upload actif=\"true\"><host>serveur-central.invalid</host><subdir>upload</subdir>"
                + "<login>box</login><password>pw</password></upload><proxy actif=\"true\" authentification=\"true\">"
                + "<host>127.0.0.1</host><port>" + port + "</port><login>p</login><password>q</password></proxy>");
        // 600 rows for point 5, one per minute from 2026-12-10 00:00, each value equal to its
        // minute number: the last is 09:59:00 with 599. Point 6 has no rows.
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P')", "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (5,1)",
                "INSERT INTO P1m SELECT 5, '2026-12-10' + INTERVAL seq MINUTE, seq FROM seq_0_to_599");
        // This sets up the singleton on this folder's config.xml; the later getInstance() calls
        // with no argument rely on it.
        GestionnaireConfig.getInstance(b.dossier.getPath());
    }

    @AfterClass
    public static void arrete() {
        serveur.destroy();
    }

    /**
     * Point 6 is asked for under both data types, point 5 only under P1m.
     */
    static HashMap<String, List<Integer>> points() {
        HashMap<String, List<Integer>> idpm = new HashMap<String, List<Integer>>();
        idpm.put("P1m", Arrays.asList(5, 6));
        idpm.put("trameRadio", Arrays.asList(6));
        return idpm;
    }

    /** Un serveur qui répond toujours la même chose, pour lire les réponses du client. */
    static UploaderHTTPclient clientVers(final int code, final String reponse) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the client.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] corps = reponse.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, corps.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(corps);
            }
        });
        s.start();
        return new UploaderHTTPclient("127.0.0.1:" + s.getAddress().getPort(), "upload", "box", "pw");
    }

    @Test
    public void reponseDesDerniersIndex() throws Exception {
        // The response only counts index elements that carry a typeDonnee. The index of 6 without
        // one and the "autre" element are left out, so 6 has no P1m entry. " 0 " is read as 0 once
        // its spaces are trimmed.
        HashMap<String, HashMap<Integer, Long>> l = clientVers(200, "<r><index IdPointMes=\"5\" typeDonnee=\"P1m\">1700000000</index>"
                + "<index IdPointMes=\"6\">9</index><autre IdPointMes=\"6\" typeDonnee=\"P1m\">3</autre>"
                + "<index IdPointMes=\"6\" typeDonnee=\"trameRadio\"> 0 </index></r>").getLastIndex(points());
        assertEquals("{5=1700000000}", l.get("P1m").toString());
        assertEquals("{6=0}", l.get("trameRadio").toString());

        // Erreur du serveur ou XML illisible : rien ne sera envoyé.
        for (UploaderHTTPclient u : new UploaderHTTPclient[]{clientVers(500, ""), clientVers(200, "<r><index")}) {
            l = u.getLastIndex(points());
            assertTrue(l.get("P1m").isEmpty() && l.get("trameRadio").isEmpty());
        }
    }

    @Test
    public void limitesDuPostEtDuZip() throws Exception {
        UploaderHTTPclient u = GestionnaireConfig.getInstance().getUploader();
        HashMap<String, HashMap<Integer, Long>> depuis = new HashMap<String, HashMap<Integer, Long>>();
        depuis.put("P1m", new HashMap<Integer, Long>());
        depuis.get("P1m").put(5, 0L);

        // The size counts two entries besides the data rows: 500 rows with the wired limit, and
        // only those two with the GPRS one.
        u.setLIMIT_DATA_POST(new GestionnaireConnectionWeb().getLimitePOST());
        assertEquals(2 + 500, u.getDataPostFromBD(depuis).size());
        u.setLIMIT_DATA_POST(new GestionnaireConnectionWebGPRS().getLimitePOST());
        assertEquals(2, u.getDataPostFromBD(depuis).size());

        // Le zip prend toutes les lignes, la première comprise.
        File zip = u.getDataZipFromBD(depuis);
        ZipInputStream z = new ZipInputStream(new java.io.FileInputStream(zip));
        assertTrue(z.getNextEntry().getName().startsWith("P1m."));
        // Each line is "id;date;value;", in date order.
        String[] lignes = new String(z.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        assertEquals(600, lignes.length);
        assertEquals("5;2026-12-10 00:00:00;0;", lignes[0]);
        assertEquals("5;2026-12-10 09:59:00;599;", lignes[599]);
    }

    @Test
    public void leProxyDeConfigXmlMeneAuServeur() throws Exception {
        // Both requested P1m points come back at 0. The central host name cannot resolve, so this
        // only works if the request went through the proxy.
        HashMap<String, HashMap<Integer, Long>> l = GestionnaireConfig.getInstance().getUploader().getLastIndex(points());
        assertEquals("{5=0, 6=0}", l.get("P1m").toString());
    }
}
