package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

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
        nomBase = "test_" + nom.toLowerCase();
        connexion = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true&useSSL=false", "root", "");
        sql("DROP DATABASE IF EXISTS " + nomBase, "CREATE DATABASE " + nomBase);
        connexion.setCatalog(nomBase);
        sql(new String(Files.readAllBytes(Paths.get("002_lecteurImpulsions/schema.sql")), StandardCharsets.UTF_8),
                "DELETE FROM TempsReel_Config.fludiabox");
        dossier = Files.createTempDirectory("lecteur_" + nom).toFile();
        String db = " server=\"127.0.0.1:3306\" database=\"" + nomBase + "\" login=\"root\" password=\"\"/>";
        Files.write(new File(dossier, "config.xml").toPath(), ("<config><DataBases><db role=\"config\"" + db
                + "<db role=\"data\"" + db + "</DataBases>" + elementsConfig + "</config>").getBytes(StandardCharsets.UTF_8));
    }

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
}
