/*
 * Writes groups of text lines, each stamped with a date, as value elements of an XML file, and
 * echoes them to standard output. The constructor opens the first file in the given folder.
 * writeValues appends to that file; once its call counter passes the limit, it closes the file
 * with the closing root tag and opens a fresh one named from the current time. closeFile writes
 * that closing tag, so a file left without a closeFile call ends unterminated; finalize calls it
 * as well.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FrameLogWriter
{

    String folder;
    FileWriter writer;
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH'h'mm'min'ss's'", Locale.FRENCH);
    int linesWritten = 0;

    public FrameLogWriter(String folder)
    {
        this.folder = folder;
        openFile();
    }

    void openFile()
    {
        // The quoted h, min and s letters take the place of colons in the time part, giving a file
        // name with no colon characters.
        String fileName = folder + File.separator + "Trames zigbee." + fileNameFormat.format(new Date()) + ".xml";
        try
        {
            new File(folder).mkdirs();
            writer = new FileWriter(fileName);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<values>\n");
        }
        catch (IOException ex)
        {
            System.out.println("Problème d'accès au fichier : " + fileName);
            ex.printStackTrace();
        }
    }

    void closeFile()
    {
        try
        {
            writer.write("</values>");
            writer.flush();
            writer.close();
        }
        catch (IOException ex)
        {
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        closeFile();
    }

    void writeValues(Date date, ArrayList<String> values)
    {
        // After 17280 calls, a new file is started.
        this.linesWritten++;
        // Every call counts, even one with an empty list, and the counter restarts at 0 after each
        // new file.
        if (linesWritten > 17280)
        {
            closeFile();
            openFile();
            linesWritten = 0;
        }
        if (values.size() > 0)
        {
            try
            {
                writer.write("<value date=\"" + timestampFormat.format(date) + "\">\n");
                System.out.println("\n" + timestampFormat.format(date) + ":");
                for (String text : values)
                {
                    System.out.println(text);
                    writer.write("<line>" + text + "</line>\n");
                }
                writer.write("</value>\n");
            }
            catch (IOException ex)
            {
                System.out.println("problème pour écrire dans le fichier.");
            }

        }
    }
}
