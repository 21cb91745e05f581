/*
 * Logs lines from received ZigBee frames into XML files under a given directory and echoes them on
 * standard output. The constructor opens a timestamped file with the XML header and a values root
 * element. Each traiteTrame call with lines writes one value element. After 17280 calls the file
 * is closed with its root end tag and a new one is opened. finalize closes the current file too.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ZigBee2xmlWriter
{

    String pathSortie;
    FileWriter fw;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    /**
     * Quoted literals give a file name with h, min and s instead of colons.
     */
    SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd HH'h'mm'min'ss's'", Locale.FRENCH);
    /**
     * Counts every traiteTrame call, including those with no lines; after a rollover, later files
     * hold 17281 calls.
     */
    int nbEcriture = 0;

    /**
     *
     * @param pathSortie Le chemin du repertoire ou le fichier sera créé
     */
    public ZigBee2xmlWriter(String pathSortie)
    {
        this.pathSortie = pathSortie;
        ouvrireFichier();
    }

    /**
     * Permet de créer le fichier à partir du path contenu dans pathSortie +
     * Trames zigbee.dateTime.xml.
     */
    void ouvrireFichier()
    {
        String fileName = pathSortie + File.separator + "Trames zigbee." + sdfFile.format(new Date()) + ".xml";
        try {
            // Missing parent directories are created before the writer opens the file.
            new File(pathSortie).mkdirs();
            fw = new FileWriter(fileName);
            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<values>\n");
        } catch (IOException ex) {
            System.out.println("Problème d'accès au fichier : " + fileName);
            ex.printStackTrace();
        }
    }

    /**
     * Permet de fermer le fichier en cours d'écriture
     */
    void fermerFichier()
    {
        try {
            // Writes the root end tag; any IOException while closing is swallowed.
            fw.write("</values>");
            fw.flush();
            fw.close();
        } catch (IOException e) {
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Runs only if the garbage collector finalizes this object; the file is not otherwise
        // closed except on rollover.
        fermerFichier();
    }

    void traiteTrame(Date d, ArrayList<String> tab)
    {
        nbEcriture++;
        // Au-dela d'un certain nombre d'ecritures, on change de fichier
        if (nbEcriture > 17280) {
            fermerFichier();
            ouvrireFichier();
            nbEcriture = 0;
        }
        // An empty list still counts toward rollover but writes nothing.
        if (tab.size() > 0) {
            try {
                fw.write("<value date=\"" + sdf.format(d) + "\">\n");
                System.out.println("\n" + sdf.format(d) + ":");
                for (String s : tab) {
                    System.out.println(s);
                    fw.write("<line>" + s + "</line>\n");
                }
                fw.write("</value>\n");
            } catch (IOException ex) {
                System.out.println("problème pour écrire dans le fichier.");
            }
        }
    }
}
