package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RaspberryPi {

    static long getSerialNumber() {
        // Vaut 1 si le fichier est absent, illisible ou sans ligne "Serial".
        long serial = 1;

        //  Si c'est un vrai Raspberry ...
        // On ne doit pas avoir la chaine "rasp" la hachage d'un nom qui ressemble a cela
        char[] tab_nomCPUinfo = {'.', 'o', 'q', 'n', 'b', '.', 'b', 'o', 't', 'h', 'm', 'e', 'n'};
        for (int i = 0; i < tab_nomCPUinfo.length; i++) {
            // Chaque caractère est décalé d'un cran avant d'être utilisé comme chemin.
            tab_nomCPUinfo[i]++;
        }
        String nomCPUinfo = new String(tab_nomCPUinfo);
        File fichierCPUinfo = new File(nomCPUinfo);

        try {
            FileReader fr = new FileReader(fichierCPUinfo);
            char[] buffer = new char[500]; // Pas besoin de lire tout ...
            // Seuls les 500 premiers caractères sont lus. Une ligne "Serial" placée au-delà n'est
            // pas trouvée.
            fr.read(buffer, 0, 500);
            String[] lignes = new String(buffer).trim().split("\n");

            for (String l : lignes) {
                if (l.startsWith("Serial")) {
                    int pos = l.indexOf(":")+1;

                    // La valeur après ":" est lue en hexadécimal. Si plusieurs lignes
                    // correspondent, la dernière l'emporte.
                    serial = Long.decode("0x" + l.substring(pos).trim());
                }
            }
        } catch (IOException ex) {
        }

        return serial;
    }

    static byte[] readContent(String nomFichier) {
        // Renvoie un tableau vide en cas d'erreur d'ouverture ou de lecture. La taille vient de
        // available(), lue en un seul read.
        byte[] result = new byte[0];
        try {
            FileInputStream fi = new FileInputStream(nomFichier);
            result = new byte[fi.available()];
            fi.read(result);
            fi.close();
        } catch (IOException ex) {
        }

        return result;
    }

    static long getSerialDansLicence() {
        // La clé publique a été créée avec la commande
        // openssl req -x509 -newkey rsa:1024 -out cert.pem -outform PEM
        // ( il faut répondre aux questions)
        // Le fichier cert.pem est ensuite concverti en pub_rsa
        // openssl rsa -in pub_rsa -pubout -outform DER -out pub_key

        // Cle publique RSA au format DER (placeholder)
        byte[] keyPublic = {
            (byte) 0x00
        };

        long serial = 0;
        
        // Le dossier parent de java.class.path n'est le bon que si le class path ne contient
        // qu'une entrée, par exemple un seul jar.
        File repertoire = new File(System.getProperty("java.class.path")).getParentFile();
        
        for (String nomFic : repertoire.list()) {
            // Chaque fichier .crt est essayé ; un serial trouvé plus tard écrase le précédent.
            if(nomFic.endsWith(".crt")){
                byte[] cypherSerial = readContent(repertoire.getAbsolutePath()+"/"+nomFic);

                try {
                    Cipher cipher = Cipher.getInstance("RSA");
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyPublic);

                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePublic(pubKeySpec));
                    // Le déchiffrement avec la clé publique n'aboutit que si le contenu a été
                    // chiffré avec la clé privée correspondante.
                    byte[] decryptedKeyBytes = cipher.doFinal(cypherSerial);

                    String s = new String(decryptedKeyBytes).trim();

                    // Ce texte fixe renvoie 1 immédiatement, sans lire les fichiers suivants.
                    if (s.equalsIgnoreCase("eeeps-cergy")) {
                        return 1;
                    } else {
                        // Sinon le contenu déchiffré est lu comme un serial hexadécimal.
                        serial = Long.decode("0x" + s);
                    }
                } catch (javax.crypto.BadPaddingException E ){
                    // Rien a faire la clé présente ne correspond pas
                }catch (InvalidKeyException ex) {
                    Logger.getLogger(RaspberryPi.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidKeySpecException ex) {
                    Logger.getLogger(RaspberryPi.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(RaspberryPi.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchPaddingException ex) {
                    Logger.getLogger(RaspberryPi.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalBlockSizeException ex) {
                    // Rien a faire la clé présente ne correspond pas
                } 

            }
        }

        // Vaut 0 si aucun fichier n'a pu être déchiffré.
        return serial;
    }

    static boolean isSerialOK() {
        long l = getSerialNumber();
        // Seule une valeur inférieure à 1 saute la comparaison. La valeur par défaut 1 passe,
        // elle, par la comparaison.
        if(l<1){
            // ce n'est pas un Raspberry => On ne gere pas la licence
            return true;
        }
        return getSerialDansLicence() == getSerialNumber();
    }
}
