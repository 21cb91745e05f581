/*
 * Receives text frames from a Zigbee radio receiver on a serial port and routes decoded frames to
 * the registered radio measurement points. Points are registered with add and kept by module
 * number. run opens the port, starts one thread per point, then idles until running is cleared,
 * and finally closes the reader, the port and the XML writer. Each data-available event reads the
 * pending lines into one batch and hands it to traiteRetour. traiteRetour writes the raw lines to
 * the XML writer, decodes each "RX len" line into a frame for the module number parsed from an
 * earlier line, and stores it.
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
import java.util.Date;
import java.util.Locale;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CarteAcquisitionZigbee extends CarteAcquisition implements SerialPortEventListener {

    private String portEcoute;
    private CommPortIdentifier portId;
    private SerialPort serialPort;
    private BufferedReader fluxLecture;
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.FRENCH);
    
    /**
     * Registered points keyed by module number; being a TreeMap, getVxs returns them in ascending
     * module order. add writes it and traiteRetour reads it from the serial event callback.
     */
    TreeMap<Long,PxsRadioZigbee> listePxs = new TreeMap<Long,PxsRadioZigbee>();
    
    boolean modeDebug = false;
    
    int nbTrames = 0;
    
    GestionnaireTrameRadio gestTrameRadio = GestionnaireTrameRadio.getInstance();

    RXTXCommDriver driver;

    /**
     * Receives every raw batch before decoding, and is closed at the end of run.
     */
    ZigBee2xmlWriter zWriter;
    
    /**
     * Only stores the port name and creates the XML writer for cheminFichier; the port itself is
     * opened later, by demarrerEcoute.
     */
    public CarteAcquisitionZigbee (String port,String cheminFichier) {

        super();
        portEcoute = port;
        zWriter = new ZigBee2xmlWriter(cheminFichier);

    }


    @Override
    public String getNom() {

        return "Carte radio Zigbee";

    }

    @Override
    ArrayList<Vxs> getVxs() {

        ArrayList<Vxs>a = new ArrayList<Vxs>();
        for(Vxs d: listePxs.values()) {

            a.add(d);

        }

        return a;

    }

    @Override
    public void add(Vxs p) {
        
        // Exact class match: a subclass of PxsRadioZigbee, or any other Vxs, is silently ignored.
        // A second point with the same module number replaces the first.
        if(p.getClass().equals(PxsRadioZigbee.class)) {
                
            listePxs.put(((PxsRadioZigbee)p).getNumeroModule(),(PxsRadioZigbee) p);
            
        }
        
    }

    @Override
    public void add(Txs p) {

        throw new UnsupportedOperationException("Not supported yet.");

    }

    /**
     * True once at least one Zigbee point was added; with an empty map there is nothing to listen
     * for.
     */
    @Override
    public boolean doitEcouterqqChose() {

        return listePxs.size()>0;

    }

    /**
     * Opens and configures the serial port, then starts one thread per registered point. If the
     * port cannot be found or opened, the method logs and returns before those threads are
     * started; a missing native serial library ends the whole process.
     */
    public void demarrerEcoute() {

        
        try {
            
            // Creating and initialising the driver needs the native serial library; if it is
            // absent, UnsatisfiedLinkError is caught, the library search path is printed and the
            // process exits.
            driver = new RXTXCommDriver();
            driver.initialize();

        } catch (UnsatisfiedLinkError ex) {
            
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            
            System.err.println("Veuillez vérifier que la librairie RXTXSerial est bien installée sur cette machine.");
            
            System.err.println(System.getProperty("java.library.path"));
            
            System.exit(0);
            
        }
        
        try {
            
            portId = CommPortIdentifier.getPortIdentifier(portEcoute);
        
        }  catch (NoSuchPortException e) {
        
            Logger.getLogger("org.torlavel").log(Level.SEVERE,"Erreur d'acces au recepteur radio USB. "+e.toString());
        
        }
        
        // NoSuchPortException leaves portId null, so this check is what stops the method before
        // the open call below.
        if(portId == null) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE,"Erreur d'acces au recepteur radio USB.");
            return;
        }
        
        try {
        
            // ouverture en mode event basé sur les octets et pas les chaines
            serialPort = (SerialPort) portId.open("ModeEvenement",500);

        } catch (PortInUseException e) {

            Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);
            return;
            
        }

        // arret de la reception si pas de data pendant 6000 ms
        try { 
           
            serialPort.enableReceiveTimeout(6000);
            
            // On lit des fragments de la taille que l'on veut.
            serialPort.enableReceiveThreshold(0);

        } catch (UnsupportedCommOperationException e) {
     
            e.printStackTrace();
            
        }
        
        try {
            
            // ISO-8859-1 maps each byte to exactly one char, so serialEvent's char-by-char reading
            // sees the bytes unchanged.
            fluxLecture = new BufferedReader(new InputStreamReader(serialPort.getInputStream(),"ISO-8859-1"));
        
        } catch (IOException e) {
        
            Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);

        }
                
        // add event listeners
        try {
            
            // Any earlier listener is removed first, since the port holds a single listener and
            // addEventListener would otherwise throw TooManyListenersException.
            serialPort.removeEventListener();
            serialPort.addEventListener(this);
       
        } catch (TooManyListenersException e) {

            Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);

        }

        // Without this flag, no DATA_AVAILABLE events reach serialEvent.
        serialPort.notifyOnDataAvailable(true);

        try {

            // Line settings: 38400 baud, 8 data bits, 1 stop bit, no parity.
            serialPort.setSerialPortParams(38400,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);

        } catch (UnsupportedCommOperationException e) {
       
            Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);

        }
        
        debug("port ouvert, attente de lecture");

        // getVxs gives a snapshot, so points added after this loop are not started here.
        for(Vxs v : getVxs()) {
        
            new Thread(v).start();

        }
        
    }
    
    
    /**
     * Runs on the card's own thread: it marks the card running, opens the port, polls every 500 ms
     * until running is cleared, then releases resources. The null checks are needed because
     * demarrerEcoute may have returned before the reader or port existed; the XML writer is closed
     * in every case.
     */
    @Override
    public void run() {


        debug("je demarre");                
        this.running = true;
            
            demarrerEcoute();

        while(running) {
            
            try {
            
              Thread.sleep(500);

            } catch (InterruptedException e) {
                
                Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);
            
            }
            
        }

        // stop
        try {

            if(fluxLecture != null) {

                fluxLecture.close();
 
            }

        } catch (IOException e) {

            Logger.getLogger("org.torlavel").log(Level.SEVERE,null,e);

        }

        if(serialPort != null) {

            serialPort.close();

        }
        
        zWriter.fermerFichier();
        
        
    }



    /**
     * Walks the lines in order and keeps the last parsed module number and frame from one line to
     * the next. A line that parses as hexadecimal starts a new frame for that module, and a later
     * line starting with "RX len " fills that frame. Module numbers of 255 or less never lead to a
     * decoded frame.
     */
    void traiteRetour(Date d,ArrayList<String> tab) {

        long numModule = -1;
        TrameRadioZigbee t = null;
        
        // The whole raw batch is written before decoding, including lines that decode to nothing.
        zWriter.traiteTrame(d, tab);

        for(String s : tab) {
                
            // istanciation d'une trame, si id valide et numModule > 255
            try {
                    
                // Example: "1A2B" gives module 6699 and a fresh frame. The following "RX len ..."
                // line is not hexadecimal, so it throws here and is ignored, leaving numModule at
                // 6699 and t set, and the test below then decodes it.
                numModule = Long.parseLong(s,16);

                // pour chaque nouvelle trame, il faut un nouvel objet.
                t = new TrameRadioZigbee(d,numModule);

            } catch (NumberFormatException e) {

                
            }

            if (s.startsWith("RX len ") && numModule > 255 && t != null) {

                t.decodeMessage(s);
                    
                // Only a known module gets its measurement point id and is added to that point's
                // frames; an unknown module is reported on standard output.
                if (listePxs.containsKey(numModule)) {
                           
                    // comme j'enregistre directement dans la bdd, il est
                    // important de faire le lien avec l'id du point de mesure
                    t.setIdPointMes(listePxs.get(numModule).getIdPointMes());
                    listePxs.get(numModule).addTrame(t);
                                
                } else {
                            
                    System.out.println(Long.toHexString(numModule) + " me parle mais je ne le connais pas.");

                }

                // The frame is stored whether or not its module is known; for an unknown module no
                // point id is set here.
                t.stockageDB(); 
                        
            }

        }
        
    }

    
    
    @Override
    public void serialEvent(SerialPortEvent event) {

        // Called by the serial library. Only DATA_AVAILABLE is handled; any other event type just
        // prints a line.
        switch (event.getEventType()) {

            case SerialPortEvent.DATA_AVAILABLE: {
                
                String s;
                char c;
                
                try {
                    
                    // On suppose que les messages sont terminés par un \n
                    ArrayList<String>tab = new ArrayList<String>();

                    
                    // Drains everything currently buffered into one batch. Each pass reads one
                    // char, then either discards the rest of the input or reads the remainder of
                    // that line.
                    while(fluxLecture.ready()) {

                        //1 lecture du port en byte à byte
                        c = (char)fluxLecture.read();

                        switch(c) {

                            // fin de trame / de chaine 
                            case 'u' : {        
                                
                                // A 'u' discards every byte still available; the outer ready()
                                // then returns false, so the batch ends there.
                                while(fluxLecture.ready()) {
                                    
                                    fluxLecture.read();
                                    
                                }
                             
                                break;

                            }
                            
                            default : {

                                // The char already consumed is put back in front of the rest of
                                // the line. readLine may wait for the line end, and lines that are
                                // blank after trim are dropped.
                                s = c+fluxLecture.readLine();
                                s = s.trim();

                                if(!s.isEmpty()) {
                            
                                    tab.add(s);  
                                                                
                                }

                            }
                            
                        }

                    }
                    // appel à la fonction
                    Date d = new Date();
                    // Called even when the batch is empty; all lines of one event share this
                    // timestamp.
                    traiteRetour(d,tab);

                } catch (IOException ex) {

                    Logger.getLogger("org.torlavel").log(Level.SEVERE,null,ex);

                }

                break;

            }

            default : {
                
                System.out.println("Je suis là !!! :P");
            
                break;
        
            }

        }

    }

}
