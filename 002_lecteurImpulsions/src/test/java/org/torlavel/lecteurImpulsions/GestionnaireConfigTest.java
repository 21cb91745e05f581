package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Chargement de la configuration : config.xml puis les deux bases. */
public class GestionnaireConfigTest {

    @Test
    public void chargeLesBasesEtLesPointsParTypePourLUploader() throws Exception {
        BaseDeTest b = new BaseDeTest("config", "");
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'P'),(2,'V')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee,Actif) VALUES (5,1,1),(6,1,1),(7,2,1),(8,1,0)",
                "INSERT INTO pointmes_radio (IdPointMes,numeroModule,TypeTache) VALUES (6,1234,'interval')");

        GestionnaireConfig g = GestionnaireConfig.getInstance(b.dossier.getPath());
        HashMap<String, List<Integer>> idpm = g.getIdPointMesParTypeData();

        assertEquals(Arrays.asList(5, 6), idpm.get("P1m"));
        assertEquals(Arrays.asList(7), idpm.get("V1m"));
        assertEquals(Arrays.asList(6), idpm.get("trameRadio"));
        assertEquals(3, idpm.size());
    }
}
