/*
 * Program entry point. It checks the serial port, takes a single-instance lock through a pid file,
 * attaches an error.log handler, loads the acquisition cards from GestionnaireConfig and starts
 * each card's thread. Shutdown goes through arreter(), which stops and joins the cards, then stops
 * the end-of-run points and both databases. arreter() runs at once when no card is configured;
 * otherwise AttenteArretFichier calls it when the pid file is deleted, so removing that file stops
 * the program.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Launcher {

    static String pathLecteurImpulsion;
    // Référence gardée : sinon le logger "org.torlavel" peut être ramassé, et avec lui son handler error.log.
    static final Logger journal = Logger.getLogger("org.torlavel");
    /**
     * Replaced by the configured list in the constructor; it stays empty when the lock is not
     * obtained.
     */
    ArrayList<CarteAcquisition> carteAcquisitions = new ArrayList<CarteAcquisition>();

    /**
     * Polled by AttenteArretFichier every two seconds; arreter() sets it false.
     */
    private boolean running = true;
    File pidFile;
    /**
     * demarrer() starts nothing unless both of these flags are true.
     */
    boolean lockObtenu = false;
    boolean carteAcquisitionConfiguree = false;

    /**
     * Le Launcher se charge de gerer la configuration des cartes d'acquisition.
     * Le gestionnaire regarde dans un premier temps si il n'y a pas une autre
     * instance du programme actif. Si tel est le cas, il s'arrete.
     *
     * Dans un second temps, le gestionnaire attache un fichier de log.
     *
     * Le gestionnaire se charge ensuite d'attacher une file logger puis de
     * requeter la config afin d'ajouter les cartes d'acquisications nécessaires
     * pour la configuration utilisé.
     */
    public Launcher() {
        // The first candidate directory that exists is kept, with a trailing slash added; if none
        // exists, pathLecteurImpulsion stays null.
        String[] pathBinPossible = {"/home/operateur/lecteurImpulsion", System.getProperty("user.dir") + File.separator};

        boolean cheminTrouve = false;
        for (String s : pathBinPossible) {
            if (new File(s).exists() && !cheminTrouve) {
                pathLecteurImpulsion = s;
                if (!pathLecteurImpulsion.endsWith("/")) {
                    pathLecteurImpulsion += "/";
                }
                cheminTrouve = true;
            }
        }

        // les logs vont être relevés par le logger principal pour utiliser le handler attaché au début
        Logger.getLogger("org.torlavel").setLevel(Level.ALL);

        // The runtime bean's name usually has the form pid@host; only the part before '@' is
        // written to the pid file.
        String pid_at_home = ManagementFactory.getRuntimeMXBean().getName();
        pidFile = new File("/var/run/lecteurImpulsion.pid");
        try {
            // createNewFile fails when the file already exists, which is how a second instance
            // detects the first and keeps lockObtenu false.
            if (!pidFile.createNewFile()) {
                System.out.println("\n****************************************************\n"
                        + "Le fichier " + pidFile.getCanonicalPath() + " existe. "
                        + "Une instance du programme est probablement deja en cours, je sors.");
            } else {
                if (pid_at_home.indexOf('@') > 0) {
                    FileWriter fw = new FileWriter(pidFile);
                    fw.write(pid_at_home.substring(0, pid_at_home.indexOf('@')));
                    fw.close();
                    System.out.println("Je créer mon fichier pid " + pidFile.getAbsolutePath());
                }
                // The pid file is deleted on a normal JVM exit, so the next start can take the
                // lock.
                pidFile.deleteOnExit();
                lockObtenu = true;
            }
        } catch (IOException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        }

        if (lockObtenu) {

            try {
                // Run through a shell so that the LCK* pattern is expanded; a failure is only
                // logged as a warning.
                Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "/bin/rm -rf /var/lock/LCK*"});
            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.WARNING, ex.getMessage());
            }

            try {
                // On failure, the handler is retried in two fixed directories; if all three fail,
                // startup goes on without a file log.
                attacheFileLogger();
            } catch (IOException ex) {
                pathLecteurImpulsion = "/home/operateur/Ajaccio/lecteurImpulsion/";
                try {
                    attacheFileLogger();
                } catch (IOException iex) {
                    pathLecteurImpulsion = "/home/ordipost/lecteurImpulsion/";
                    try {
                        attacheFileLogger();
                    } catch (IOException iiex) {
                        iiex.printStackTrace();
                    }
                }
            }

            Logger.getLogger("org.torlavel").log(
                    Level.INFO,
                    "Demarrage de lecteurImpulsion V{0} du {1}",
                    new Object[]{8.8F, "21 April 2015 12h22"}
            );

            // Called with the path before any call without an argument.
            GestionnaireConfig.getInstance(pathLecteurImpulsion);
            carteAcquisitions = GestionnaireConfig.getInstance().getCartesAcquisitions();

            // With no card, arreter() runs at once and carteAcquisitionConfiguree stays false, so
            // demarrer() does nothing.
            if (carteAcquisitions.isEmpty()) {
                Logger.getLogger("org.torlavel").info("Aucune entrée configurée dans le xml ou en base de données, je m'arrète.");
                arreter();
            } else {
                carteAcquisitionConfiguree = true;

                if (GestionnaireConfig.getInstance().getPxsAAfficher() != null) {

                    int tailleFenetre = 20;
                    try {
                        // A missing or non-numeric value keeps the default of 20, since parseInt
                        // throws NumberFormatException for both.
                        tailleFenetre = Integer.parseInt(GestionnaireConfig.getInstance().getValue("tailleFenetreTempsReel"));
                    } catch (NumberFormatException excep) {
                        // à défaut de savoir, on garde la valeur par défaut
                    }

                    String pathTemps = GestionnaireConfig.getInstance().getValue("pathTempsReel");

                    // One Model is created per point to display, from its id.
                    for (VxsImpulsionsFilaire s : GestionnaireConfig.getInstance().getPxsAAfficher()) {
                        new Model(s.getIdPointMes());
                    }

                } else {
                    System.out.println("Aucune entrée configurée pour être affichée.");
                }

                if (GestionnaireConfig.getInstance().isAfficherLesInfos()) {
                    new AfficheurInfo(this).start();
                }
            }

            HashMap<String, String> config = Db.getInstance(Db.TYPE_CONFIG).getProprietes();

            // The HTTPS proxy properties are set only when all three keys exist and activation
            // equals "1".
            if (config.containsKey("PROXY_ACTIVATION")
                    && config.containsKey("PROXY_IP")
                    && config.containsKey("PROXY_PORT")
                    && config.get("PROXY_ACTIVATION").equals("1")) {

                System.setProperty("https.proxyHost", config.get("PROXY_IP"));
                System.setProperty("https.proxyPort", config.get("PROXY_PORT"));
            }

        }

    }

    public boolean isRunning() {
        return running;
    }

    public void demarrer() {

        // Serial availability is checked again here; the pid-file watcher starts before the cards.
        if (lockObtenu && carteAcquisitionConfiguree) {
            if (RaspberryPi.isSerialOK()) {
                running = true;
                new AttenteArretFichier(this, pidFile).start();

                for (CarteAcquisition c : carteAcquisitions) {
                    c.start();
                }
            }
        }
    }

    public void arreter() {

        // Every card is asked to stop before any is joined, so they wind down in parallel rather
        // than one after another.
        for (CarteAcquisition c : carteAcquisitions) {
            c.arreterEcoute();
        }

        for (CarteAcquisition c : carteAcquisitions) {
            try {
                c.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Clearing running also ends the watcher loop on its next check when the stop did not come
        // from it.
        running = false;

        for (Vxs v : GestionnaireConfig.getInstance().getPointAeteindreAlaFin()) {
            v.arreter();
        }

        // Both databases are stopped only after the cards and points have been stopped.
        Db.getInstance(Db.TYPE_DATA).arreter();
        Db.getInstance(Db.TYPE_CONFIG).arreter();

        Logger.getLogger("org.torlavel").info("Arret de lecteurImpulsion");
        System.out.println();
    }

    public static void attacheFileLogger() throws IOException {
        // Limit of 10 000 bytes, one file, append mode: the log accumulates across runs and is
        // restarted once it passes the limit.
        FileHandler fh = new FileHandler(pathLecteurImpulsion + "/error.log", 10 * 1000, 1, true);
        fh.setFormatter(new SimpleFormatter());
        fh.setLevel(Level.ALL);
        Logger.getLogger("org.torlavel").addHandler(fh);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        System.out.println("Lancement de lecteurImpulsions");

        System.setProperty("java.awt.headless", "true");

        // Without a usable serial port, only a message is logged; no Launcher is built, so no pid
        // file is created.
        if (RaspberryPi.isSerialOK()) {
            Launcher l = new Launcher();
            l.demarrer();
        } else {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, Messages_fr.getMessage(1));
        }
    }

    /**
     * Checks every two seconds whether running is still true and the pid file still exists; once
     * either fails, it calls arreter() on its Launcher.
     */
    class AttenteArretFichier extends Thread {

        Launcher source;
        File pidFile;

        public AttenteArretFichier(Launcher s, File lock) {
            source = s;
            pidFile = lock;
        }

        @Override
        public void run() {
            while (source.isRunning() && pidFile.exists()) {
                try {
                    sleep(2000);
                } catch (InterruptedException ex) {
                    Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
                }
            }
            System.out.println("Je demande à source de s'arrêter");
            source.arreter();
        }

    }
}
