/*
 * Walks a directory tree of XML capture files in sorted order. For each value element, it parses
 * the date and keeps the relevant line texts. processValues then groups those lines into
 * ZigbeeMessage objects and hands each one to the ZigbeePoint for its module address. Points are
 * read from the database on first use and cached in modulesByAddress, which getSources exposes.
 * run must set running before scanning, because scanFiles does nothing once the flag is false.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ZigbeeFileProcessor extends AcquisitionDevice
{

    String directory; // Le repertoire contenant les fichiers à traiter

    /**
     * Maps Long module addresses to ZigbeePoint. Only addresses found in the database are stored,
     * so an unknown address is looked up again every time it appears.
     */
    TreeMap modulesByAddress = new TreeMap();

    /**
     * Every date attribute must match this pattern. A ParseException is caught outside the loop
     * over value elements, so one bad date skips the rest of that file.
     */
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);

    public ZigbeeFileProcessor(String directory)
    {
        this.directory = directory;

    }

    @Override
    public String describe()
    {
        return "Traitement fichiers zigbee";
    }

    /**
     * Modules are never added from outside; they come only from loadModule.
     */
    @Override
    public void addTemperature(TransmitterModule module)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addSource(MeterSeries module)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void stopAll()
    {
        super.stopAll();
    }

    @Override
    Collection getSources()
    {
        // Returns a new list, so changes made to it do not affect the cache.
        ArrayList collection = new ArrayList();
        Iterator it = modulesByAddress.values().iterator();
        while (it.hasNext())
        {
            collection.add((MeterSeries) it.next());
        }

        return collection;

    }

    private ZigbeePoint loadModule(long moduleAddress)
    {
        if (!modulesByAddress.containsKey(moduleAddress))
        {

            ZigbeePoint zigbeePoint = DatabaseManager.getInstance(DatabaseManager.dataKey).findZigbeePoint(moduleAddress);

            if (zigbeePoint != null)
            {
                // A newly loaded point starts with empty minute and ten-minute series before it is
                // cached.
                zigbeePoint.tenMinuteValues.clear();
                zigbeePoint.minuteValues.clear();

                modulesByAddress.put(moduleAddress, zigbeePoint);
            }
        }
        return (ZigbeePoint) modulesByAddress.get(moduleAddress);

    }

    @Override
    public boolean isReady()
    {
        // Le driver et le lecteur sont toujours prets !
        return true;
    }

    void scanFiles(File f)
    {
        if (running)
        {
            if (f.isDirectory())
            {
                System.out.println("Je vois le repertoire " + f.getName());
                File files[] = f.listFiles();
                if (files != null)
                {
                    // Files are sorted with FileNameComparator, so their messages reach the points
                    // in that order.
                    Arrays.sort(files, new FileNameComparator(this));
                    for (int i = 0; i < files.length; i++)
                    {
                        scanFiles(files[i]);
                    }
                }
                else
                {
                    System.err.println(f + " : Erreur de lecture.");
                }
            }
            else
            {
                if (f.isFile())
                {
                    // The test is case-sensitive and needs no dot, so any name ending in "xml" is
                    // parsed.
                    if (f.getName().endsWith("xml"))
                    {
                        System.out.println("Je vois le fichier " + f.getName());
                        parseFile(f);
                    }
                }
            }

        }
    }

    void parseFile(File f)
    {
        System.out.println("On me demande de traiter le fichier " + f);

        SAXBuilder builder = new SAXBuilder();

        try
        {
            Document doc = builder.build(f);
            // Only direct "value" children of the root element are read.
            List valueElements = doc.getRootElement().getChildren("value");
            Iterator it = valueElements.iterator();
            while (it.hasNext())
            {
                Element sampleElement = (Element) it.next();
                Date date = dateFormat2.parse(sampleElement.getAttribute("date").getValue());

                ArrayList lines = new ArrayList();
                Iterator itl = sampleElement.getChildren("line").iterator();
                while (itl.hasNext())
                {
                    String value = ((Element) itl.next()).getValue();
                    if (value.isEmpty())
                    {
                        continue; // an empty line: nothing to read
                    }
                    char c = value.charAt(0);

                    // Lines that start with W, E, s or u are dropped. Address lines and "RX len"
                    // lines are kept in their original order.
                    if (c != 'W' && c != 'E' && c != 's' && c != 'u')
                    {
                        lines.add(value);
                    }

                }
                processValues(date, lines);
            }
        }
        catch (JDOMException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Each line that parses completely as hex is a module address. It sets currentId and looks up
     * the point; when the address changes, the previous message goes to its point, if that point
     * is cached, and a new message starts. For example, the lines "1A2B3C", "RX len…", "4D5E6F",
     * "RX len…" send the first message when 4D5E6F appears, and the second after the loop.
     */
    void processValues(Date d, ArrayList values)
    {
        Iterator itV = values.iterator();
        long currentId = -1;
        ZigbeeMessage m = null;
        ZigbeePoint c = null;

        while (itV.hasNext())
        {
            String hexValue = (String) itV.next();
            try
            {
                // A line such as "RX len …" throws NumberFormatException here. That exception is
                // ignored, so currentId and the current message carry over to the frame line.
                currentId = Long.parseLong(hexValue, 16);
                c = loadModule(currentId);
                if (m != null)
                {
                    if (m.getModuleId() != currentId)
                    {
                        // the previous module's message goes to its point
                        if (modulesByAddress.get(m.getModuleId()) != null)
                        {
                            ((ZigbeePoint) modulesByAddress.get(m.getModuleId())).addMessage(m);
                        }
                        m = new ZigbeeMessage(d, currentId);
                        if (c != null)
                        {
                            m.setPointId(c.getPointId());
                        }
                    }
                }
                else
                {
                    m = new ZigbeeMessage(d, currentId);
                    if (c != null)
                    {
                        m.setPointId(c.getPointId());
                    }
                }
            }
            catch (NumberFormatException nfe)
            {

            }
            // A frame is parsed only while the current address is above 255. The initial -1 is
            // therefore excluded, and frame lines that come before any address line are ignored.
            if (hexValue.startsWith("RX len ") && currentId > 255)
            {
                if (m != null)
                {
                    m.parseFrame(hexValue);
                }
                else
                {
                    System.out.println("J'ai des données mais je ne connais pas le module.");
                }
            }
        }

        // The last message goes to the point of the last address read. An empty group leaves
        // currentId at -1 and prints it as "ffffffffffffffff (-1)".
        if (c != null)
        {
            c.addMessage(m);
        }
        else
        {
            System.out.println(Long.toHexString(currentId) + " (" + currentId + ") me parle mais je ne le connais pas.");
        }
    }

    @Override
    public void run()
    {
        // The flag is set before scanning because scanFiles checks it at every level. Clearing it
        // stops any further descent.
        running = true;
        scanFiles(new File(directory));
        System.out.println("J'ai finis de traiter les fichiers.");
    }

}
