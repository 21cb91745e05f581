package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * GestionnaireMaintenance : après l'upload, installe le package de maintenance
 * envoyé par le serveur central et met à jour les prévisions de température.
 */
public class GestionnaireMaintenance {

    UploaderHTTPclient envoyeur;

    public GestionnaireMaintenance(UploaderHTTPclient envoyeur) {
        this.envoyeur = envoyeur;
    }

    /**
     * faitTonBoulot : traite le package de maintenance puis les prévisions.
     */
    public void faitTonBoulot() {

        // Le package de maintenance (un zip) à décompresser dans le dossier d'installation.
        File zip = envoyeur.cherchePackageMaintenance();
        // null means no package. An empty file is deleted without being installed or reported.
        if (zip != null) {
            if (zip.length() > 0) {
                try {
                    // Sends the list of installed files; after an IOException the exception text
                    // is sent instead.
                    envoyeur.envoyerResultatTraitement(installePackage(zip), null);
                } catch (IOException ex) {
                    envoyeur.envoyerResultatTraitement(null, ex.toString());
                }
            }
            // Deleted after a success or after an IOException.
            zip.delete();
        }

        // Les prévisions de température du lendemain.
        for (int idpm : Db.getIdPmAffichesQuiOntBesoinDesPrevisions()) {
            // Constructed only for what the constructor does; the instance is not kept.
            new UpdaterPrevisionTemperature(envoyeur, idpm);
        }

        // On exécute les requêtes en attente avant la fin du programme.
        Db.getInstance(Db.TYPE_CONFIG).traiteRequetesEnAttente();
    }

    /**
     * installePackage : décompresse le zip dans le dossier d'installation.
     * Retourne la liste des fichiers installés.
     */
    String installePackage(File zip) throws IOException {
        File dossier = new File(GestionnaireConfig.getInstance().pathLecteurImpulsion);
        StringBuilder installes = new StringBuilder("Fichiers installés :");
        ZipFile z = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entrees = z.entries();
            while (entrees.hasMoreElements()) {
                ZipEntry entree = entrees.nextElement();
                File cible = new File(dossier, entree.getName());
                // Rejects entries whose canonical path leaves the install folder, e.g. "../x". The
                // separator suffix stops a sibling such as "dossier2" from passing the prefix
                // test. One bad entry aborts the install and leaves files already written in
                // place.
                if (!cible.getCanonicalPath().startsWith(dossier.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entrée hors du dossier d'installation : " + entree.getName());
                }
                if (entree.isDirectory()) {
                    cible.mkdirs();
                    continue;
                }
                // Parent folders are created because an entry can name a file without a directory
                // entry before it.
                cible.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(entree); OutputStream out = new FileOutputStream(cible)) {
                    byte[] buffer = new byte[4096];
                    int nbRead;
                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((nbRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, nbRead);
                    }
                }
                installes.append(' ').append(entree.getName());
            }
        } finally {
            z.close();
        }
        return installes.toString();
    }
}
