package org.torlavel.lecteurImpulsions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads lines ending with \r\n. A line starting with "e0:" asks for the parameter list, and any
 * other line is "name:value".
 */
public class ManipulateurVxsArduino extends ManipulateurData {

    TreeMap<String, Vxs> listeVxs;
    byte bufferLecture[];
    StringBuilder bufferTrames;

    public ManipulateurVxsArduino(List<Vxs> listeDestVxs) {
        listeVxs = new TreeMap<>();
        bufferLecture = new byte[255];
        bufferTrames = new StringBuilder();
        for (Vxs v : listeDestVxs) {
            // Every Vxs must be a VxsCarteAcquisitionCOM, otherwise a ClassCastException is
            // thrown. Duplicate names keep the last one given.
            listeVxs.put(((VxsCarteAcquisitionCOM) v).getNomValeur(), v);
        }
        this.modeDebug = false;
    }

    /**
     * @return retourne la liste des noms de Variables auquel l'arduino va
     * devoir fournir des données.
     */
    String getChaineParametres() {
        // Names are joined in sorted key order with commas, for example "a,b". An empty map makes
        // substring(0, -1) throw.
        StringBuilder s = new StringBuilder();
        for (String t : listeVxs.keySet()) {
            s.append(t).append(',');
        }
        return s.substring(0, s.length() - 1);
    }

    /**
     * Procédure appelée pour traiter une fois la trame lue (plus de \r\n à la
     * fin.
     * @param lecture la chaine de caractère reçue
     * @param d la date à laquelle elle a été reçue
     * @param fluxEcriture le flux écriture, pour renvoyer un retour (quand la
     * carte démarre, elle attend une confirmation) .
     * @throws IOException
     */
    void traiteTrameLue(String lecture, Date d, BufferedWriter fluxEcriture) throws IOException {
        if (!lecture.isEmpty()) {
            if (lecture.startsWith("e0:")) {
                // La carte vient d'être allumée et elle me demande la liste 
                // des paramètres supportés.
                this.debug("On attends les parametres : " + getChaineParametres());
                // No line terminator is appended to the reply.
                fluxEcriture.append(getChaineParametres());
                fluxEcriture.flush();
            } else {
                // Je lis la trame
                String[] s = lecture.split(":");
                if (s.length > 1) {
                    if (modeDebug) {
                        this.debug(" voit la trame \"" + lecture + "\"");
                    }
                    // Je teste si des retours correspondent à aux paramètres
                    if (listeVxs.containsKey(s[0])) {
                        ((VxsCarteAcquisitionCOM) listeVxs.get(s[0])).traiteRetour(d, s[1]);
                    } else {
                        System.out.println("Je ne connais pas " + s[0] + " avec " + s[1]);
                    }
                }
            }
        }

    }

    /**
     * Le flux est un flux envoyé par Arduino. Il s'agit d'un groupe de caractère suivi
     * d'un retour à la ligne. On bufférise et dès que je trouve un retour à la ligne,
     * je renvoie la tube complet (sans les \r\n) à la procedure traiteTrameLue
     * @param sUSB  le flux d'entrées, qui contient les données
     */
    @Override
    public void traitementData(SimpleInterfaceUSB sUSB) {
        InputStream is;
        int n, i, limit, indexStart, indexToDelete;
        try {
            is = sUSB.getInputStream();
            // A new writer is made on each call. It is flushed only when a reply is sent.
            BufferedWriter fluxEcriture = new BufferedWriter(new OutputStreamWriter(sUSB.getOutputStream()));
            while (is.available() > 0) {
                n = is.read(bufferLecture);
                if (n > 0) {
                    bufferTrames.append(new String(bufferLecture, 0, n));
                    i = 0;
                    indexStart = 0;
                    limit = bufferTrames.length();
                    indexToDelete = 0;
                    // Positions 1 to limit-2 are checked, so charAt(i + 1) stays within the
                    // buffer.
                    while (i++ < limit - 2) {
                        // J'ai besoin des \r\n en fin de chaque ligne émise par l'Arduino
                        if (bufferTrames.charAt(i) == '\r' && bufferTrames.charAt(i + 1) == '\n') {
                            traiteTrameLue(bufferTrames.substring(indexStart, i), new Date(), fluxEcriture);
                            indexStart = i + 2;
                            indexToDelete = i + 2;
                        }
                    }
                    // Only complete lines are removed. An unfinished tail waits for the next read.
                    bufferTrames.delete(0, indexToDelete);
                }
            }
        } /*Péripherique déconnecté */ catch (IOException e) {
            System.out.println("Débranchement de " + sUSB.portId.getName());
            sUSB.close();
        }
    }
}
