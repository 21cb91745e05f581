package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Aide aux tests : une base MariaDB créée depuis schema.sql (rôles data et config)
 * et un dossier d'installation qui contient le config.xml du test.
 */
class BaseDeTest {

    final String nomBase;
    final File dossier;
    final Connection connexion;

    /** @param elementsConfig les éléments de config.xml en plus de DataBases */
    BaseDeTest(String nom, String elementsConfig) throws Exception {
        // Each test drops and recreates its own database, so two tests with the same name cannot
        // run at once.
        nomBase = "test_" + nom.toLowerCase();
        // No database in the URL: it is created first and then selected. allowMultiQueries lets
        // schema.sql run as a single statement.
        connexion = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true&useSSL=false", "root", "");
        sql("DROP DATABASE IF EXISTS " + nomBase, "CREATE DATABASE " + nomBase);
        connexion.setCatalog(nomBase);
        sql(new String(Files.readAllBytes(Paths.get("002_lecteurImpulsions/schema.sql")), StandardCharsets.UTF_8),
                "DELETE FROM TempsReel_Config.fludiabox");
        dossier = Files.createTempDirectory("lecteur_" + nom).toFile();
        // Same server and database for both roles; this string also closes each db element.
        String db = " server=\"127.0.0.1:3306\" database=\"" + nomBase + "\" login=\"root\" password=\"\"/>";
        Files.write(new File(dossier, "config.xml").toPath(), ("<config><DataBases><db role=\"config\"" + db
                + "<db role=\"data\"" + db + "</DataBases>" + elementsConfig + "</config>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * All requests share one Statement and run in order; the first failure stops the rest.
     */
    void sql(String... requetes) throws Exception {
        try (Statement s = connexion.createStatement()) {
            for (String r : requetes) {
                s.execute(r);
            }
        }
    }

    /** La première colonne de la première ligne, ou null. */
    String valeur(String requete) throws Exception {
        try (Statement s = connexion.createStatement(); ResultSet r = s.executeQuery(requete)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    long nombre(String requete) throws Exception {
        // valeur returns null when there is no row, and parseLong then throws
        // NumberFormatException. Count queries always return a row.
        return Long.parseLong(valeur(requete));
    }

    /** Attend au plus delaiMs que la requête compte au moins min lignes, et renvoie le compte. */
    long attendLignes(String requete, long min, long delaiMs) throws Exception {
        long fin = System.currentTimeMillis() + delaiMs;
        long n = nombre(requete);
        while (n < min && System.currentTimeMillis() < fin) {
            Thread.sleep(200);
            n = nombre(requete);
        }
        return n;
    }

    /**
     * The system picks a free port, and the socket is closed so the server can bind it.
     */
    static int portLibre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Lance un main du programme dans sa propre JVM, comme cron ou un utilisateur ; renvoie sa sortie. */
    static String lanceMain(Map<String, String> env, String classe, String... args) throws Exception {
        // Same java binary and classpath as the test run.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "org.torlavel.lecteurImpulsions." + classe));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged in. Output goes to a file, not a pipe, so the child never blocks on a
        // full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        File sortie = File.createTempFile(classe, ".log");
        Process p = pb.redirectOutput(sortie).start();
        // After 5 minutes the child is killed, and whatever it wrote so far is returned.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new String(Files.readAllBytes(sortie.toPath()), StandardCharsets.UTF_8);
    }

    /** Démarre le serveur central de remplacement (stubs/serveur_central.py) et attend qu'il soit prêt. */
    static Process lanceServeur(String... args) throws Exception {
        return lanceStub("serveur_central.py", args);
    }

    /** Démarre un programme python de stubs/ et attend sa ligne « prêt » ; la suite de sa sortie va sur la nôtre. */
    static Process lanceStub(String programme, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/" + programme));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the stub prints its first line, the ready line. If it exits first, null is
        // printed.
        System.out.println(r.readLine());
        // A daemon thread keeps draining the stub's output so the stub cannot block on a full
        // pipe, without keeping the JVM alive.
        Thread t = new Thread(() -> r.lines().forEach(System.out::println));
        t.setDaemon(true);
        t.start();
        return p;
    }

    /** Ce que le serveur central de remplacement détient, une ligne par donnée. */
    static List<String> contenu(int port) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/contenu").openStream()) {
            List<String> l = new ArrayList<String>();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String ligne = r.readLine(); ligne != null; ligne = r.readLine()) {
                l.add(ligne);
            }
            return l;
        }
    }

    /**
     * Le démon construit par Launcher depuis le dossier du test, ses cartes démarrées
     * comme demarrer() les démarre après la vérification de licence.
     */
    Launcher lanceDemon() {
        // Removes a pid file left by an earlier run.
        new File("/var/run/lecteurImpulsion.pid").delete();
        // Points the daemon at the test folder, which holds config.xml.
        System.setProperty("user.dir", dossier.getPath());
        Launcher l = new Launcher();
        // Watcher that stops the daemon when the pid file is deleted, as CarteNiTest relies on.
        l.new AttenteArretFichier(l, l.pidFile).start();
        for (CarteAcquisition c : l.carteAcquisitions) {
            c.start();
        }
        return l;
    }

    /** Installe un programme de stubs/ dans le dossier du test, avec son environnement. */
    File installeStub(String nom, String chemin, String env) throws Exception {
        File f = new File(dossier, chemin);
        f.getParentFile().mkdirs();
        // Wrapper script: the env assignments apply only to the stub it execs, which receives
        // every argument.
        Files.write(f.toPath(), ("#!/bin/sh\n" + env + " exec " + new File("stubs/" + nom).getAbsolutePath() + " \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
        return f;
    }

    /** Copie de tout ce que le programme écrit sur la sortie standard à partir de maintenant. */
    static java.io.ByteArrayOutputStream captureSortie() {
        final java.io.ByteArrayOutputStream copie = new java.io.ByteArrayOutputStream();
        final java.io.PrintStream sortie = System.out;
        // Tee: each byte goes to the real stdout and to the copy; autoflush is on.
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int c) {
                sortie.write(c);
                // Locked because attend reads the copy from another thread.
                synchronized (copie) {
                    copie.write(c);
                }
            }
        }, true));
        return copie;
    }

    /** Attend au plus delaiMs que la sortie capturée contienne le texte. */
    static boolean attend(java.io.ByteArrayOutputStream sortie, String texte, long delaiMs) throws Exception {
        // Checks every 200 ms until the deadline, decoding the whole copy each time.
        for (long fin = System.currentTimeMillis() + delaiMs; System.currentTimeMillis() < fin; Thread.sleep(200)) {
            synchronized (sortie) {
                if (new String(sortie.toByteArray(), StandardCharsets.UTF_8).contains(texte)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Les points d'une carte Arduino n°7 : Iv01 (impulsions, point 71) et La02 (lecture X*2, point 72). */
    void pointsArduino(int... autresPoints) throws Exception {
        StringBuilder autres = new StringBuilder();
        for (int id : autresPoints) {
            // Each extra id becomes a type-1 point with no Arduino row, e.g. 73 gives ",(73,1)".
            autres.append(",(").append(id).append(",1)");
        }
        sql("INSERT INTO tbltypedonnees VALUES (1,'P'),(2,'V')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (71,1),(72,2)" + autres,
                "INSERT INTO pointmes_arduino VALUES (71,7,1,'volume','interval','X'),(72,7,2,'a','lecture','X*2')");
    }
}
