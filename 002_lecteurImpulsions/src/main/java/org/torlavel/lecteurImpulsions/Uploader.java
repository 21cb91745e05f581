package org.torlavel.lecteurImpulsions;

import java.util.HashMap;
import java.util.List;

/**
 * One upload run: reads the config, opens the connection, sends the data, then runs maintenance.
 */
public class Uploader {

    UploaderHTTPclient envoyeur;
    GestionnaireConnectionWeb connec;
    long timeDebutTraitement;



    public Uploader(String fileConfig ,GestionnaireConnectionWeb gestWeb) {


        GestionnaireConfig.getInstance(fileConfig);/* Initialisation de la config */

        connec = gestWeb;

        envoyeur = GestionnaireConfig.getInstance().getUploader();
        if (envoyeur != null) {
            // The connection manager sets the send limits, overriding the client's defaults.
            envoyeur.setLIMIT_DATA_POST(connec.getLimitePOST());
            envoyeur.setLIMIT_DATA_ZIP(connec.getLimiteZIP());
        }

        timeDebutTraitement = System.currentTimeMillis();
    }



    /**
     * sendData : On envoie les données sur le serveur central.
     */
    void sendData() {

        // On indique le démarrage du processus.
        System.out.println("Demarrage du processus d'upload le " + Db.formatDate(timeDebutTraitement));

        if (connec == null || envoyeur == null) {
            System.out.println("Problème avec la définition de l'upload.");
        } else {

            // If the connection cannot be opened, nothing is sent, but actionApresConnexion below
            // still runs.
            if (connec.actionAvantConnexion()) {

                // On récupère la liste des points de mesure par type de donnée.
                HashMap<String, List<Integer>> idpm = GestionnaireConfig.getInstance().getIdPointMesParTypeData();

                // On précise si besoin, l'url à utiliser pour se connecter.
                envoyeur.setHost(connec.gereProblemeDNS(envoyeur.getHost()));


                System.out.println("La connexion est etablie, j'envoie les donnees.");

                // On demande au serveur les derniers index reçus.
                HashMap<String, HashMap<Integer, Long>> lastIndex = envoyeur.getLastIndex(idpm);

                // Maintenant qu'on sait à quel indice on doit commencer les mesures, on effectue les envois.
                if (lastIndex != null) {


                    // POST is tried first only when the connection allows it. The zip send always
                    // follows, using the same lastIndex.
                    if( connec.isCompatibleEnvoiPost() ){
                        // On tente d'abord l'envoi en POST, puis l'envoi en zip.
                        envoyeur.envoieDataEnPost( envoyeur.getDataPostFromBD(lastIndex) );
                    }

                    envoyeur.envoieDataEnZip(lastIndex);
                }

                // On exécute les maintenances et les renvois de messages.
                GestionnaireMaintenance gest = new GestionnaireMaintenance(envoyeur);
                // Maintenance runs whenever the connection opened, whatever the sends returned.
                gest.faitTonBoulot();

            } else {
                System.out.println("Je n'ai pas pu ouvrir la connexion.");
            }
            // On se déconnecte si besoin
            connec.actionApresConnexion();


            System.out.println("Fin du processus d'upload du " + Db.formatDate(timeDebutTraitement));
        }
    }










    public static void main(String args[]) {
        // Lecture des arguments
        final int nbArgs = args.length;
        String pathConfigFile = "";
        boolean modeGPRS = false;

        for (int i = 0; i < nbArgs; i++) {
            // A trailing --config with no value is ignored. If --config appears twice, the last
            // one wins.
            if (args[i].equalsIgnoreCase("--config") && i + 1 < nbArgs) {//Config
                pathConfigFile = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("--gprs")) {//GPRS
                modeGPRS = true;
            }
        }

        // Without --config nothing is done, and the process still exits with status 0.
        if ( ! pathConfigFile.isEmpty() ) {
            GestionnaireConnectionWeb g = null;

            if (modeGPRS) {
                g = new GestionnaireConnectionWebGPRS();
            } else {
                g = new GestionnaireConnectionWeb();
            }
            Uploader u = new Uploader(pathConfigFile, g);

            u.sendData();
        }
        System.exit(0);

    }

}
