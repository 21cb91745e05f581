package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Chargement de la configuration : config.xml puis les deux bases. */
public class GestionnaireConfigTest {

    @Test
    public void chargeLesBasesEtLesPointsParTypePourLUploader() throws Exception {
        // Un proxy sans attribut d'authentification, des points radio sans carte radio (aucun radioteck).
        BaseDeTest b = new BaseDeTest("config", "<upload actif=\"true\"><host>127.0.0.1</host><subdir>upload</subdir></upload>"
                + "<proxy actif=\"true\"><host>127.0.0.1</host><port>3128</port></proxy>"
                + "<listePxs><pxs ecouter=\"true\"><IdPointMes>103</IdPointMes><radio><port>ttyUSB9</port><numeroModule>1003</numeroModule></radio></pxs></listePxs>"
                + "<listeGxs><gxs ecouter=\"true\"><IdPointMes>102</IdPointMes><ratioCompteur>1</ratioCompteur>"
                + "<radio><port>ttyUSB9</port><numeroModule>1002</numeroModule></radio></gxs></listeGxs>");
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P'),(2,'V')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee,Actif) VALUES (5,1,1),(6,1,1),(7,2,1),(8,1,0)",
                "INSERT INTO pointmes_radio (IdPointMes,numeroModule,TypeTache) VALUES (6,1234,'interval')");

        // Reads config.xml from the test folder, then the config and data databases.
        GestionnaireConfig g = GestionnaireConfig.getInstance(b.dossier.getPath());
        HashMap<String, List<Integer>> idpm = g.getIdPointMesParTypeData();

        // Point 8 is inactive, so it is absent. Point 6 appears under P1m and also under
        // trameRadio because it has a pointmes_radio row.
        assertEquals(Arrays.asList(5, 6), idpm.get("P1m"));
        assertEquals(Arrays.asList(7), idpm.get("V1m"));
        assertEquals(Arrays.asList(6), idpm.get("trameRadio"));
        // Exactly three keys: the XML points 102 and 103 add none.
        assertEquals(3, idpm.size());
        assertNotNull(g.getUploader());
        // The XML has no CarteAcquisition element, so no card is built, even with radio points
        // present.
        assertEquals(0, g.getCartesAcquisitions().size());
        // Des points actifs, mais aucun sur une carte Arduino ou un FM200.
        assertFalse(Db.getInstance(Db.TYPE_CONFIG).isPresenceArduinoOUFM200());
        // Les chargements de listes rendent leur connexion.
        String connexions = "SELECT count(*) FROM information_schema.processlist WHERE db = '" + b.nomBase + "'";
        // Connections are counted before the loop. Any list load that kept its connection would
        // raise the count after three rounds.
        long avant = b.nombre(connexions);
        for (int i = 0; i < 3; i++) {
            Db.getListeIdPointMes();
            Db.getVxsArduino();
            Db.getInstance(Db.TYPE_CONFIG).getVxsFM200();
        }
        assertEquals(avant, b.nombre(connexions));
    }
}
