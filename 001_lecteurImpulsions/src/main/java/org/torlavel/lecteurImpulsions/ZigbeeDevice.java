/*
 * Receives text lines from a Zigbee radio receiver on a serial port and routes the parsed messages
 * to the ZigbeePoint registered for each sender id. run opens and configures the port and starts
 * one thread per point. It then waits in a 500 ms loop until running is cleared, and afterwards
 * closes the reader, the port and the frame log. serialEvent gathers the lines available, and
 * handleLines logs them all before pairing each hexadecimal id line with the 'RX len' lines that
 * follow it. Points must be added before run, because only those present at that point get a
 * thread.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXCommDriver;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZigbeeDevice extends AcquisitionDevice implements SerialPortEventListener {

    private String portName;
    private CommPortIdentifier portId;
    private SerialPort serialPort;
    private BufferedReader reader;
    SimpleDateFormat msFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    /**
     * Points keyed by sender id; the TreeMap keeps pointList in ascending id order.
     */
    TreeMap<Long, ZigbeePoint> points = new TreeMap<Long, ZigbeePoint>();
    boolean connected = false;
    int counter = 0;
    FrameLogger frameLogger = FrameLogger.getInstance();
    RXTXCommDriver driver;
    FrameLogWriter frameWriter;
    public ZigbeeDevice(String address, String folderName) {
        this.portName = address;
        frameWriter = new FrameLogWriter(folderName);
    }

    @Override
    public String describe() {
        return "Carte radio Zigbee";
    }

    ArrayList<ZigbeePoint> pointList() {
        ArrayList<ZigbeePoint> pointList = new ArrayList<ZigbeePoint>();
        for (ImpulseSeries point : points.values()) {
            pointList.add((ZigbeePoint) point);
        }
        return pointList;
    }

    @Override
    public void addSource(ImpulseSeries nouvellePoint) {
        // Only objects whose class is exactly ZigbeePoint are kept, so subclasses are ignored; a
        // second point with the same id replaces the first.
        if (nouvellePoint.getClass().equals(ZigbeePoint.class)) {
            points.put(((ZigbeePoint) nouvellePoint).getId(), (ZigbeePoint) nouvellePoint);
        }
    }

    @Override
    public void addTemperature(TransmitterModule capteur) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isReady() {
        return points.size() > 0;
    }

    public void openSerialPort() {

        try {
            /* Certaines librairies ont besoin qu'on les charge avant d'ouvrir le port.
             * Dans le cas de la librairie rxtx, c'est la classe RXTXCommDriver qu'il faut utiliser.
             * Si vous avez choisi d'utiliser une autre librairie, il faudra donc changer la ligne ci-dessous*/
            driver = new RXTXCommDriver();
            // Without the native RXTX library, initialize throws UnsatisfiedLinkError, and the
            // program prints the library path and exits.
            driver.initialize();
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            System.err.println("Veuillez vérifier que la librairie RXTXSerial est bien installée sur cette machine.");
            System.err.println(System.getProperty("java.library.path"));
            System.exit(0);
        }
        try {
            portId = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, "Erreur d'acces au recepteur radio USB. " + e.toString());
        }

        // When no port was found, the method stops here. Nothing is opened and no point thread
        // starts, while run still waits for running to be cleared.
        if (portId == null) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, "Erreur d'acces au recepteur radio USB.");
            return;
        }



        // Waits up to 500 ms for the port; if another owner holds it, the method returns before
        // any setup.
        try {
            // ouverture du port
            serialPort = (SerialPort) portId.open("ModeEvenement", 500);

        } catch (PortInUseException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            return;
        }
        try {
            // Reads wait at most 6000 ms for data.
            serialPort.enableReceiveTimeout(6000);
            serialPort.enableReceiveThreshold(0);
        } catch (UnsupportedCommOperationException ex) {
            ex.printStackTrace();
        }
        //Le BufferedReader permet de lire une ligne de cartère facilement. (progressivement)
        try {
            // ISO-8859-1 maps each byte to exactly one char, so reader.read() in serialEvent sees
            // the raw byte values.
            reader = new BufferedReader(new InputStreamReader(serialPort.getInputStream(), "ISO-8859-1"));

        } catch (IOException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }

        // on supprimme et reconnecte tout de suite un listener.
        try {
            // Removing any existing listener first keeps addEventListener from throwing
            // TooManyListenersException.
            serialPort.removeEventListener();
            serialPort.addEventListener(this);
        } catch (TooManyListenersException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }

        // Without this call, no DATA_AVAILABLE events reach serialEvent.
        serialPort.notifyOnDataAvailable(true);
        // configuration du port
        try {
            serialPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }
        logDebug("port ouvert, attente de lecture");


        // on lance la surveillance
        for (ImpulseSeries point : pointList()) {
            new Thread(point).start();
        }
    }

    /**
     * Ouvre le port puis attend l'arrêt avant de tout refermer.
     */
    @Override
    public void run() {
        logDebug("je demarre");
        running = true;
        openSerialPort();


        // Reception works through serialEvent callbacks; this loop only keeps the thread alive,
        // checking running every 500 ms.
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
            }
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }
        if (serialPort != null) {
            serialPort.close();
        }

         frameWriter.closeFile();
    }

    void handleLines(Date dateReception, ArrayList<String> lines) {
        // lastId and frame carry over from an id line to the lines after it; -1 and null mean no
        // id has been seen yet in this batch.
        long lastId = -1;
        ZigbeeMessage frame = null;
         // Every line is written to the frame log, whether it is recognised or not, and even when
         // the batch is empty.
         frameWriter.writeValues(dateReception, lines);

        for (String line : lines) {


            try {
                // A line that parses as hexadecimal becomes the current sender: '1A2B3C' gives
                // 1715004 and a new ZigbeeMessage. Other lines, such as 'RX len ...', leave both
                // values unchanged.
                lastId = Long.parseLong(line, 16);
                frame = new ZigbeeMessage(dateReception, lastId);
            } catch (NumberFormatException e) {
            }
            // Ids up to 0xFF are not treated as senders, so a short hex line such as 'FF' never
            // leads to a parsed message. Several RX lines after one id reparse the same message
            // object.
            if (line.startsWith("RX len ") && lastId > 0xFF && frame != null) {

                frame.parseFrame(line);

                if (points.containsKey(lastId)) {
                    frame.setPointId(points.get(lastId).getPointId());
                    points.get(lastId).queueMessage(frame);
                } else {
                 System.out.println( Long.toHexString(lastId)+" me parle mais je ne le connais pas.");
                }

                // The message is saved whether or not the sender is known; its point id is set
                // only for known senders.
                frame.save();
             }
        }
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {

            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    ArrayList<String> lines = new ArrayList<String>();
                    // Drains everything ready into lines that all share the same reception time.
                    while (reader.ready()) {
                        char car = (char) reader.read();
                        // The first char of each line is read alone to test for 'u', then joined
                        // back to the rest of the line.
                        if (car != 'u') {
                            String line = car + reader.readLine();
                            line = line.trim();
                            if (!line.isEmpty()) {
                                lines.add(line);
                            }
                        } else // après un 'u', on ignore le reste du tampon
                            while (reader.ready()) {
                            // After a 'u', everything still buffered is discarded, but the lines
                            // gathered before it are still handled.
                            reader.read();
                        }
                    }
                    handleLines(new Date(), lines);

                } catch (IOException e) {
                    Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
                }
                break;

            default:
                System.out.println("Je suis là !!! :P");
                break;
        }
    }

    @Override
    Collection getSources() {
        return pointList();
    }
}
