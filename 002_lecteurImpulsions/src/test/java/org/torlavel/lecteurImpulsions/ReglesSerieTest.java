package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Les règles des périphériques série : trame wM-Bus, octets FM200 et FM300, noms des voies Arduino. */
public class ReglesSerieTest {

    static BaseDeTest b;

    @BeforeClass
    public static void bases() throws Exception {
        b = new BaseDeTest("regles_serie", "");
        GestionnaireConfig.getInstance(b.dossier.getPath());
    }

    /** Un port dont chaque lecture rend un morceau reçu, et qui garde ce que l'hôte écrit. */
    static class PortFactice extends SimpleInterfaceUSB {
        InputStream morceau;
        ByteArrayOutputStream ecrit = new ByteArrayOutputStream();

        PortFactice() {
            // No real port: reads and writes go through the overrides below.
            super(null, 9600);
        }

        void recoit(ManipulateurData m, int... octets) {
            byte[] t = new byte[octets.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = (byte) octets[i];
            }
            morceau = new ByteArrayInputStream(t);
            // Each call hands the handler one chunk, as a single read from the port.
            m.traitementData(this);
        }

        @Override
        public InputStream getInputStream() {
            return morceau;
        }

        @Override
        public OutputStream getOutputStream() {
            return ecrit;
        }
    }

    @Test
    public void trameWmbusModuleEtCompteurEnBcd() {
        // A 42-byte frame of zeros starting with 0xFF.
        List<Integer> t = new ArrayList<Integer>(Arrays.asList(new Integer[42]));
        java.util.Collections.fill(t, 0);
        t.set(0, 0xFF);
        // module 12345678 et compteur 000987654321, en BCD petit-boutiste
        int[] module = {0x78, 0x56, 0x34, 0x12}, compteur = {0x21, 0x43, 0x65, 0x87, 0x09, 0x00};
        for (int i = 0; i < 4; i++) {
            // Module at bytes 13-16, control at 21, counter at 29-34. Least significant BCD byte
            // first: 78 56 34 12 reads 12345678.
            t.set(13 + i, module[i]);
        }
        for (int i = 0; i < 6; i++) {
            t.set(29 + i, compteur[i]);
        }
        t.set(21, 0x42);
        TrameRadioWmbus trame = new TrameRadioWmbus(new Date(1700000000123L), t);

        assertEquals(12345678L, trame.getIdModule());
        assertEquals(987654321L, trame.getNbImp());
        assertEquals(0x42, trame.getTrControl());
        // ts is in seconds with the milliseconds as a fraction: 1700000000123 ms gives
        // 1700000000.123.
        assertEquals("{\"nb\": 987654321, \"id\": 12345678, \"ts\": 1700000000.123}", trame.toJson());
    }

    @Test
    public void octetsFm200() throws Exception {
        PxsFM200fdl p = new PxsFM200fdl(91, 1, 1, false);
        ManipulateurPxsFM200 m = new ManipulateurPxsFM200(p);
        PortFactice port = new PortFactice();

        port.recoit(m, 50);          // premier top : début
        port.recoit(m, 0, 30);       // 00 puis l'intervalle : 300 ms
        port.recoit(m, 251);         // 2,5 s sans impulsion
        port.recoit(m, 40);          // 400 ms après : 2900 ms
        port.recoit(m, 20, 0, 10, 252); // une lecture de plusieurs octets : 200 ms, 100 ms, 252 ignoré

        assertArrayEquals(new byte[]{1, 6, 0, 20, 0, 5, 1, 6, 0, 23, 0, 60, 1, 6, 0, 27, 0, 90, 1, 8}, port.ecrit.toByteArray());
        // Intervals in ms. 251 adds 2500 ms to the next interval; 252 adds nothing.
        assertEquals(Arrays.asList(300.0, 2900.0, 200.0, 100.0), p.interval2process);
    }

    @Test
    public void enteteWmbusFF03Complet() {
        // Un FF seul ne désigne pas un récepteur Amber (la détection appellerait le gestionnaire).
        PortFactice port = new PortFactice();
        // FF followed by 00 must not be taken for a receiver header.
        port.recoit(new DetecteurAmber(new GestionnairePortsUSB(), new ArrayList<VxsImpulsionsRadio>()), 0x12, 0xFF, 0x00);
        // Une lecture qui finit sur le FF d'un en-tête : il est reconnu avec le 03 de la lecture suivante.
        ManipulateurAmberWMBUS m = new ManipulateurAmberWMBUS(false);
        // The trailing FF is held and paired with the 03 that opens the next read.
        port.recoit(m, 0xFF, 0x03, 0x05, 0x01, 0xFF);
        port.recoit(m, 0x03, 0x05, 0x02);
        assertEquals(Arrays.asList(0xFF, 0x03), m.tamponTrames.lastEntry().getValue());
    }

    @Test
    public void modesDebugEtNormalDuFm300() throws Exception {
        PxsFM200fdl p = new PxsFM200fdl(92, 1, 1, false);
        ManipulateurPxsFM300 m = new ManipulateurPxsFM300(p);
        PortFactice port = new PortFactice();

        port.recoit(m, 2, 10, 64);                         // debug : pas de double zéro, pas d'impulsion
        port.recoit(m, 2, 10, 0, 0, 5, 0, 0, 7);           // debug : 5 + 7 = 12/64 s, premier top
        port.recoit(m, 2, 10, 0, 0, 0, 0xFE, 0xFD, 0xFE);  // fin du debug
        port.recoit(m, 2, 10, 64);                         // normal : 1 s
        port.recoit(m, 2, 10, 251);                        // 250/64 s sans impulsion
        port.recoit(m, 2, 10, 32);                         // puis 0,5 s
        port.recoit(m, 3, 10, 32);                         // pas une trame de données

        // Debug intervals and the type 3 frame give no interval, so only two remain.
        assertEquals(2, p.interval2process.size());
        // Le repère est ramené d'1 ms par top vers l'horloge.
        assertEquals(1000, p.interval2process.get(0), 2);
        // 251 means 250 ticks without a pulse (3906.25 ms), added to the 32 ticks that follow (500
        // ms).
        assertEquals(250 * 15.625 + 500, p.interval2process.get(1), 2);
    }

    @Test
    public void nomsDesVoiesArduino() throws Exception {
        // Type 'p' is lowercase, yet it must come out as 'P'. Point 95, with task 'autre', must be
        // left out.
        b.sql("INSERT INTO tbltypedonnees VALUES (1,'p'),(2,'V')",
                "INSERT INTO pointmes (IdPointMes,IdTypeDonnee) VALUES (93,1),(94,2),(95,1)",
                "INSERT INTO pointmes_arduino VALUES (93,4,3,'Volume','interval','X'),(94,4,12,'a','lecture','X'),(95,4,1,'v','autre','X')");

        List<Vxs> voies = Db.getVxsArduino().get(4);

        assertEquals(2, voies.size());
        assertEquals("Iv03", ((VxsCarteAcquisitionCOM) voies.get(0)).getNomValeur());
        assertEquals("P", voies.get(0).getFirstLetterDb());
        assertEquals("La12", ((VxsCarteAcquisitionCOM) voies.get(1)).getNomValeur());
        // Names are joined with commas in list order.
        assertEquals("Iv03,La12", new ManipulateurVxsArduino(voies).getChaineParametres());
    }
}
