/*
 * Brings up a GPRS dial-up link for the web connection manager by launching wvdial and watching
 * its error stream through an EcouteurConnectionWvdial monitor, then shuts it down after the
 * transfer. dial sets pppProcess and monitor, and actionApresConnexion reuses them, so
 * actionAvantConnexion must run first. Failed dials are classified by the monitor's state and
 * retried recursively, with recovery steps in between: killing pppd, unlocking the SIM with a PIN
 * dial, or hard-resetting the modem through gammu. Host names are also resolved by the system host
 * command, with its output gathered by OutputCaptureThread.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GestionnaireConnectionWebGPRS extends GestionnaireConnectionWeb {
    Process pppProcess;
    EcouteurConnectionWvdial monitor;

    String wvdialCommand = "/usr/bin/wvdial";
    String pinCommand = wvdialCommand + " pin";
    String gammuResetCommand = "/usr/local/bin/gammu --reset HARD";

    /**
     * Both flags outlive a single dial call, so a PIN request raised by one failed attempt is
     * carried out by the next one, and the bonus retry is granted once per instance.
     */
    boolean needPin = false;
    boolean pinRetried = false;

    String getModemArgument() {
        String device = "/dev/gsmmodem";
        File f = new File(device);
        if (!f.exists()) {
            f = new File("/dev/ttyUSB0");
            if (f.exists()) {
                device = "/dev/ttyUSB0";
            }
        }
        // The leading space matters because the result is appended directly after the command
        // text. If neither device file exists, /dev/gsmmodem is still passed.
        return " Modem=" + device;
    }

    boolean dial(int numberOfRetries) {
        // Each recursive call decrements the count. dial(3) normally makes three attempts, or four
        // if a PIN dial grants its extra retry: 3, then 2 with the PIN (raised to 3), then 2, 1,
        // and finally 0 returns false.
        if (numberOfRetries <= 0) return false;

        String device = getModemArgument();

        Runtime rt = Runtime.getRuntime();

        HashMap config = Db.getInstance(Db.TYPE_CONFIG).getProprietes();
        String networkName = "orange";
        if (config.containsKey("NomReseauGPRS")) {
            // nom du réseau
            networkName = (String)config.get("NomReseauGPRS");
        }

        try {
            if (needPin == true) {
                // The PIN dial replaces the normal network dial for this attempt, and its outcome
                // is judged by the same monitor as a regular dial.
                this.pppProcess = rt.exec(pinCommand + device);
                System.out.println("Attendons 15 sec après le coup de PIN.");
                Thread.sleep(15000);
                needPin = false;
                if (pinRetried == false) {
                    // Un seul essai supplémentaire après le coup de PIN.
                    pinRetried = true;
                    numberOfRetries++;
                }
            } else {
                this.pppProcess = rt.exec(wvdialCommand + " " + networkName + device);
            }
            monitor = new EcouteurConnectionWvdial(pppProcess.getErrorStream(), true);
            monitor.start();
            // This waits with no timeout, polling every 100 ms until the monitor leaves its
            // waiting state.
            while(monitor.isAttenteConnexion()){Thread.sleep(100);}
            boolean ok;
            ok = monitor.isConnexionEtablie();
            if (ok) {
                return true;
            }

            // The monitor and the process are stopped before the state checks, but the state read
            // below is still the last one the monitor recorded.
            monitor.arreter();

            pppProcess.destroy();
            System.out.println("Problème de connexion");

            boolean isError = false;
            if (monitor.getEtat() == EcouteurConnectionWvdial.MODEM_OCCUPE) {
                isError = true;
                if (monitor.getPppd_pid() > 0) {
                    System.out.println("pppd a pourtant été lancé ... ? Je le kill sans vergogne.");
                    killProcess(monitor.getPppd_pid());
                } else {
                    // When no pppd pid was captured, both daemons are sent SIGINT by name. The
                    // pauses give them time to exit before the next attempt reuses the modem.
                    rt.exec("killall -2 pppd");
                    Thread.sleep(5000);
                    rt.exec("killall -2 wvdial");
                }
                Thread.sleep(10000);
            }
            if (monitor.getEtat() == EcouteurConnectionWvdial.MODEM_NON_INITIALISE) {
                isError = true;
                System.out.println("La prochaine fois, elle a droit à un coup de pin.");
                needPin = true;
            }
            if (monitor.getEtat() == EcouteurConnectionWvdial.ERREUR_NO_CARRIER && numberOfRetries > 0) {
                isError = true;
                System.out.println("Erreur NO CARRIER");
                if (numberOfRetries > 0) {
                    System.out.println("Rebootons le modem par gammu.");
                    Process process = rt.exec(gammuResetCommand);
                    // On récupere toute la sortie dans une autre thread (pour pas que ca bloque !
                    OutputCaptureThread capture = new OutputCaptureThread(this, process.getInputStream());
                    capture.start();
                    // On attend que le process soit terminé.
                    process.waitFor();
                    // Empty or near-empty output from the reset command is taken as success.
                    // Anything longer than two characters is printed as an error, and no PIN is
                    // scheduled in that case.
                    if (capture.getOutput().length() > 2) {
                        System.out.println("Problème lors de la demande de redémmarage du modem.\nOn me réponds :");
                        System.out.println(capture.getOutput());
                    } else {
                        System.out.println("Modem reboote, attendons 45 secs");
                        Thread.sleep(45000);
                        needPin = true;
                    }
                    // On stop l'écoute de la sortie, et on stop le thread
                    capture.stopReading();

                }
            }
            if (monitor.getEtat() == EcouteurConnectionWvdial.ERREUR_CONFIG) {
                System.out.println("Problème lors de la connection, la carte sim est surement mal configurée. Veuillez contacter Exemplia.");
                isError = true;
            }
            // This branch only runs for states not handled above, so the monitor's full log is
            // dumped for diagnosis.
            if (isError == false) {
                System.out.println("Il y'a un problème et je suis obligé d'avouer mon désarroi : ");
                String out = monitor.getLogComplet();
                System.out.println(out);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // I/O and interruption errors also end up here, so each one uses up a retry.
        return dial(--numberOfRetries);
    }

    @Override
    public boolean actionAvantConnexion() {
        // Connecte wvdial et attend : true si le processus a bien démarré, false sinon.
        return dial(3);
    }

    @Override
    public int getLimitePOST() {
        return 0;
    }

    @Override
    public int getLimiteZIP() {
        return 250000;
    }

    @Override
    public String gereProblemeDNS(String host) {
        String ip;
        ip = super.gereProblemeDNS(host);
        Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

        // find() matches a dotted quad anywhere in the trimmed host, so such a host is returned
        // unchanged without a lookup.
        if (ipPattern.matcher(host.trim()).find()) {
            System.out.println("Le host fournit est déja une IP...");
            return host;
        }

        Process process;
        try {
            Runtime rt = Runtime.getRuntime();

            process = rt.exec(new String[] {"host", host.trim()});
            OutputCaptureThread capture = new OutputCaptureThread(this, process.getInputStream());

            // On récupere toute la sortie dans une autre thread (pour pas que ca bloque !
            capture.start();

            // On attend que le process soit terminé.
            process.waitFor();

            // The captured lines are joined without separators, and the first dotted quad found in
            // them is taken as the address.
            Matcher matcher = ipPattern.matcher(capture.getOutput().trim());
            if (matcher.find()) {
                ip = matcher.group();
            } else {
                System.out.println("Je n'arrive pas à déterminer manuellement l'IP de " + host + " en utilisant la commande system \"host " + host + "\" (package bind-utils), retour : " + capture.getOutput().trim());
                ip = "203.0.113.10";
                System.out.println("J'utilise l'ip en dur : " + ip);
            }

            // On stop l'écoute de la sortie, et on stop le thread
            capture.stopReading();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return ip;
    }

    void killProcess(int idToKill) {
        Runtime rt = Runtime.getRuntime();
        // The -2 flag sends SIGINT. A failure to launch kill is only printed.
        String killCmd = "kill -2 " + idToKill;
        try {
            rt.exec(killCmd);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void actionApresConnexion() {
        super.actionApresConnexion();
        // The pid is only known if the monitor captured it while dialing.
        if (monitor.getPppd_pid() > 0) {
            System.out.println("Je sais que le pid de pppd est " + monitor.getPppd_pid());
            killProcess(monitor.getPppd_pid());
        }
        int cd = 3;
        // With cd starting at 3, this polls at most three times, waiting up to about 300 ms for
        // the monitor to report that the link closed or failed.
        while (!monitor.isConnectionFermeeOuPblm() && cd-- > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(GestionnaireConnectionWebGPRS.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        monitor.arreter();
        pppProcess.destroy();
        try {
            // La ligne historique_GPRS est écrite avant le System.exit de l'Uploader.
            monitor.join(1000);
        } catch (InterruptedException ex) {
        }
        // Pending database requests are handled only after the link has been torn down.
        Db.getInstance(Db.TYPE_DATA).traiteRequetesEnAttente();
    }

    @Override
    public boolean isCompatibleEnvoiPost() {
        return false;
    }
    
}
