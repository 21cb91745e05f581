/*
 * Reads config.xml from a base directory into one shared instance, starts the database connections
 * it describes, and turns its entries plus the database point lists into acquisition devices. The
 * main path is buildDevices. It first hands free serial ports to FM300, FM200, Arduino, wireless
 * M-Bus and radio readers, removing each claimed port from the free set so later readers skip it.
 * It then walks the listePxs, listeTxs and listeGxs entries, creating one series per listened
 * point and attaching it to an NI card, Zigbee, radio, sound or simulated device. Series flagged
 * for real-time display are collected in measures, from which info.xml files listing their point
 * ids are written. getInstance must run before peekInstance or any method that reads
 * configuration, because configRoot is only set by the constructor.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXCommDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Holds the parsed configuration and everything built from it. The single instance is reached
 * through getInstance, and later through peekInstance.
 */
public class ImpulsionReader {
    /**
     * Root element of config.xml. It stays null if the file cannot be read or parsed;
     * getConfigValue then returns an empty string for every key.
     */
    private Element configRoot;
    /**
     * Created on the first getInstance call. Later calls reuse it whatever path they pass.
     */
    private static ImpulsionReader instance=null;
    
    /**
     * Series whose afficheTempsReel flag is set, kept in the order they were configured; writeInfo
     * emits one idpointmes element per entry.
     */
    private LinkedList measures=new LinkedList();
    String label="";
    /**
     * Maps a device number, autoboxed to Integer, to the card that reads all points of that
     * number. Key 0 is also used for the shared SimulatedNiCard of factice points.
     */
    HashMap devicesByChannel=new HashMap();
    /**
     * Set by any listePxs entry whose nomCanal does not start with Dev; reassigned for each such
     * entry.
     */
    SoundCard collector;
    /**
     * Set by the radioteck branch or by a factice radio entry. Radio and gas series are attached
     * only when it is non-null.
     */
    AcquisitionDevice radioDevice;
    /**
     * Created by the first zigbee entry and shared by all later ones, so the port of that first
     * entry is the one used.
     */
    AcquisitionDevice zigbeeDevice;
    /**
     * Null until buildDevices runs; its being non-null is what makes later buildDevices calls skip
     * the whole build.
     */
    ArrayList activeDevices;
    /**
     * Receives the FM300, FM200, Arduino and Amber handlers, and is added to activeDevices like
     * any other device once it has sources.
     */
    PortManager portSearcher=new PortManager();
    /**
     * Directory that holds config.xml; Zigbee paths and NI card files are resolved against it.
     */
    String basePath="";
    /**
     * Cached by getRxtxDriver so the native driver is created and initialised once.
     */
    private static RXTXCommDriver driver;
    /**
     * Gathers the first FM300 point and every wireless M-Bus series created in buildDevices. The
     * series are already running in their own threads when added.
     */
    public List runnables=new LinkedList();
    
    //Singleton
    private ImpulsionReader(String s){
        // The path is stored before parsing because later methods build file paths from it.
        basePath=s;
        SAXBuilder sxb=new SAXBuilder();
        // config.xml must sit directly in basePath; for example a base of "/opt/app" on a system
        // whose separator is "/" gives "/opt/app/config.xml".
        String chemin=basePath+File.separator+"config.xml";
        try {
            // On a parse or read failure the exception is printed and the object is still built,
            // with configRoot left null.
            configRoot=sxb.build(new File(chemin)).getRootElement();
        } catch (JDOMException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println("Impossible d'accéder à "+chemin);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the live list, so callers see additions made later by buildDevices.
     */
    public List getRunnables(){
        return runnables;
    }
    
    /**
     * The first call builds the instance from path and starts its databases. Every later call
     * returns that same instance and ignores path.
     */
    public static ImpulsionReader getInstance(String path){
        if(instance==null){
            instance=new ImpulsionReader(path);
            // Runs only after the constructor has finished, because loadDataBases reads
            // configRoot.
            ImpulsionReader.instance.loadDataBases();
        } 
        return instance;
    }
    
    /**
     * Returns the cached driver, or creates and initialises it on first use.
     */
    public static RXTXCommDriver getRxtxDriver(){
        if (driver!=null)return driver;
        
        try{
            driver=new RXTXCommDriver();
            driver.initialize();
            return driver;
        }catch (UnsatisfiedLinkError ex){
            // If the native RXTX library cannot be loaded, this logs the error, prints
            // java.library.path and ends the process with status 0. The return after System.exit
            // does not complete normally.
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.err.println("Veuillez vérifier que la librairie RXTXSerial est bien installée sur cette machine.");
            System.err.println(System.getProperty("java.library.path"));
            System.exit(0);
            return driver;
        }
    }
    
    /**
     * Returns the current instance, or null before getInstance; it never creates one. buildDevices
     * and writeInfoFiles call it, so they need the instance already built.
     */
    public static ImpulsionReader peekInstance() {
        if(instance==null){
            return null;
        } else {
            return instance;
        }
        
    }

    /**
     * Each db element under DataBases starts one DatabaseManager instance, keyed by its role
     * attribute. Missing attributes are passed on as null.
     */
    void loadDataBases() {
        //Bases déclarées dans <DataBases>, sinon ancien format nomBD/loginBD/passwordBD.
        Element e=configRoot.getChild("DataBases");
        if(e!=null){
            List<Element> l=e.getChildren("db");
            for (Element element : l) {
                DatabaseManager.startInstance(
                        element.getAttributeValue("role"),
                        element.getAttributeValue("server"),
                        element.getAttributeValue("database"),
                        element.getAttributeValue("login"),
                        element.getAttributeValue("password"));
            }
        }else if(configRoot.getChild("nomBD") != null && configRoot.getChild("loginBD") != null && configRoot.getChild("passwordBD") != null) {
            //Compatibilité "descendante"
            DatabaseManager.startInstance(DatabaseManager.configKey,"localhost",configRoot.getChild("nomBD").getValue(),configRoot.getChild("loginBD").getValue(),configRoot.getChild("passwordBD").getValue());
            // The legacy format needs all three of nomBD, loginBD and passwordBD. It starts both
            // the config role and the data role on the same localhost database with the same
            // credentials; without all three, no database is started.
            DatabaseManager.startInstance(DatabaseManager.dataKey,"localhost",configRoot.getChild("nomBD").getValue(),configRoot.getChild("loginBD").getValue(),configRoot.getChild("passwordBD").getValue());
        }
    }

    /**
     * Returns a ServerClient only when the upload element exists, its actif attribute parses as
     * true, and both host and subdir are present. login and password may be null. In every other
     * case it returns null.
     */
    ServerClient fabriquerUploadeur(){
        ServerClient sender=null;
        Element eUploader=configRoot.getChild("upload");
        if(eUploader!=null){
            if(eUploader.getAttribute("actif")!=null){
                try {
                    // A non-boolean actif value prints the DataConversionException and leaves
                    // sender null.
                    if(eUploader.getAttribute("actif").getBooleanValue()){
                        String host=eUploader.getChildText("host");
                        String subdir=eUploader.getChildText("subdir");
                        String login=eUploader.getChildText("login");
                        String password=eUploader.getChildText("password");
                        if (host!=null && subdir!=null){
                            sender=new ServerClient(host,subdir,login,password)    ;
                        }
                    }
                } catch (DataConversionException ex) {
                    ex.printStackTrace();
                }
            }
            // The proxy settings are applied only to a sender that was actually created.
            if(sender!=null){
                Element e=configRoot.getChild("proxy");
                if(e!=null && e.getAttribute("actif")!=null){
                    try {
                        if(e.getAttribute("actif").getBooleanValue()){
                            String host=e.getChildText("host");
                            // Only DataConversionException is caught here. A missing or
                            // non-numeric port makes Integer.parseInt throw NumberFormatException
                            // out of this method.
                            int port=Integer.parseInt(e.getChildText("port"));
                            sender.setProxy(host,port);
                            // Proxy credentials are set only when the authentification attribute
                            // exists and is true.
                            if(e.getAttribute("authentification")!=null && e.getAttribute("authentification").getBooleanValue()){
                                String login=e.getChildText("login");
                                String password=e.getChildText("password");
                                sender.setProxyCredentials(login,password);
                            }
                        }
                    } catch (DataConversionException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return sender;
    }
    
    void writeInfoFiles(){
        // Nothing is written when no series is shown in real time.
        if(!measures.isEmpty()){
            // getConfigValue returns an empty string for a missing key, so a missing key and an
            // empty one are handled the same way.
            String pathBase=peekInstance().getConfigValue("pathTempsReelBase");
            
            if(pathBase==null || pathBase.isEmpty()){
                // Without pathTempsReelBase, info.xml goes to the parent of pathTempsReel; for
                // example "data/rt" gives "data/rt/../info.xml".
                pathBase=peekInstance().getConfigValue("pathTempsReel")+"/../info.xml";
                writeInfo(new File(pathBase));
            }else{
                // pathTempsReelBase is a list separated by semicolons, each entry getting its own
                // info.xml. For example "a;;b" writes a/info.xml and b/info.xml, because the empty
                // middle entry is skipped.
                String tab[]=pathBase.split(";");
                for ( String path : tab ){
                    if(!path.isEmpty()) writeInfo(new File(path+"/info.xml"));
                }
            }
        }
    }
    
    void writeInfo(File chemin){
        // Builds a single info element holding one idpointmes child per measure, in the order of
        // the measures list.
        if(!measures.isEmpty()){
            try{
                // FileWriter replaces any existing file at this path.
                FileWriter fw=new FileWriter(chemin);
                Document pageInfo=new Document();
                Element eInfo=new Element("info");
                Element ePointMes;
                for(Iterator iterator=measures.iterator();iterator.hasNext();){
                    MeterSeries sm=(MeterSeries)iterator.next();
                    ePointMes=new Element("idpointmes");
                    // The numeric point id is turned into element text by concatenating an empty
                    // string.
                    ePointMes.setText(sm.pointId+"");
                    eInfo.addContent(ePointMes);
                }
                pageInfo.setContent(eInfo);
                XMLOutputter xmlO=new XMLOutputter();
                xmlO.output(pageInfo,fw);
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }
    
    /** 
    * Ajoute le point à la NiCard de son canal, créée si besoin.
    */ 
    void addPointReader(StatusSource ms,float version){
        // Points are grouped by device number; every point with the same number shares one card.
        int canal=ms.getDeviceNumber();
        // The NiCard is created with the version of the first point seen on this channel. Versions
        // given by later points on the same channel are not used.
        if(!devicesByChannel.containsKey(canal)){
            devicesByChannel.put(canal,
                    new NiCard(basePath,version,canal)
                );
            
        }
        // One debug point is enough to switch its whole card to debug, and nothing here switches
        // it back.
        if(ms.isDebug()) {
            ((AcquisitionDevice)devicesByChannel.get(canal)).setDebug(true);
        }
        ((AcquisitionDevice)devicesByChannel.get(canal)).addChannel(ms);
    }
    
    /**
    * Construit une seule fois la liste des unités d'acquisition à partir des ports libres,
    * de la base et de config.xml, puis écrit les fichiers info.xml.
    */
    ArrayList buildDevices(){ 
        // The whole build runs once. Later calls go straight to writeInfoFiles and return the same
        // list.
        if(activeDevices==null){

            Set libres;
            // libres is the working set of unclaimed ports. Each reader below removes the port it
            // takes, so later readers do not probe it.
            libres=PortSession.findFreePorts();
            // When no port is free, lock files under /var/lock are removed through a shell and the
            // scan is repeated. An IOException from exec is ignored, and exec returns without
            // waiting for the command to end.
            if(libres.isEmpty()){
                Runtime rt=Runtime.getRuntime();
                try{
                    rt.exec (new String[]{"/bin/sh", "-c", "rm -rf /var/lock/LCK*"});
                }catch(IOException ex){}
           
                libres=PortSession.findFreePorts();
            }
            activeDevices=new ArrayList();
            DatabaseManager db=DatabaseManager.getInstance(DatabaseManager.configKey);
            // The values are ReaderSpec objects; the FM300 ones are removed below using the same
            // id they are keyed by.
            Map requeteTypePoint=db.loadPointTypes();
            
            List pointsFm300= new LinkedList(); 
            for(Object r : requeteTypePoint.values()){
                ReaderSpec rs=(ReaderSpec) r;
                if (rs.isFm300()){
                    // Each FM300 reader spec becomes an Fm200Point with card 1, ratio 1.0 and the
                    // flag false.
                    pointsFm300.add(new Fm200Point(rs.getId(),1,1.0,false));
                }
            }
            if (!pointsFm300.isEmpty()){
                for(Fm200Point fm:(List<Fm200Point>)pointsFm300){
                    requeteTypePoint.remove(fm.getId());
                }
                ArrayList chercheAcm=new ArrayList();
                // An FM300 is configured only when at least one free port name contains ACM.
                for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres){
                    if(cpi.getName().contains("ACM")){
                        chercheAcm.add(cpi);
                    }
                }
                if(!chercheAcm.isEmpty()){
                    System.out.println("Je configure un FM300");
                    // Only the first FM300 point is handed to the port manager and added to
                    // runnables.
                    portSearcher.setFm300((Fm200Point)pointsFm300.get(0));
                    this.runnables.add(pointsFm300.get(0));
                }           
            }
            Fm200Card fm200Card=null; 
            
            // Default real-time window used when the key is missing or is not a number.
            int tpsReelSeconds=20;
            try{
                // A missing key yields an empty string, which makes parseInt throw; the catch
                // keeps 20. The window is multiplied by 60 for buffer sizes, so 20 gives 1200.
                tpsReelSeconds=Integer.parseInt(ImpulsionReader.peekInstance().getConfigValue("tailleFenetreTempsReel"));
            }catch(NumberFormatException ex){
                //Gestion du cas sans configuration (valeur par défaut)
            }
            
            /**** Ports USB ****/
            Element e=configRoot.getChild("CarteAcquisition");
            // The USB section runs only when CarteAcquisition exists. Its children fm200, arduino
            // and radioteck each enable one family of readers.
            if(e!=null)
            {
                String liste="";
                for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres){
                    liste+=cpi.getName()+",";
                }
                // substring drops the trailing comma; for example "ttyUSB0,ttyACM0," is logged as
                // "ttyUSB0,ttyACM0".
                if(liste.length()>0) Logger.getLogger("org.torlavel").log(Level.INFO, "Liste des ports USB :{0}", liste.substring(0,liste.length()-1));
                // Every reader in this section needs at least one free port.
                if(libres.size()>0){
                    if(e.getChild("fm200")!=null){
                        DatabaseManager dbUsb=DatabaseManager.getInstance(DatabaseManager.configKey);
                        
                        List pointsFm200=dbUsb.loadFm200Points();
                        // When the config database reports active points, the first FM200 point is
                        // handed to the port manager. Otherwise an Fm200Card probes the COM and
                        // ACM ports itself.
                        if( DatabaseManager.getInstance(DatabaseManager.configKey).hasActivePoints() && !pointsFm200.isEmpty() ){
                                System.out.println("Je suis dans le cas où il y a des arduinos et/ou des FM200FDL.");
                                portSearcher.setFm200((Fm200Point)pointsFm200.get(0));
                        }else if( !pointsFm200.isEmpty() ){
                            ArrayList potentiels=new ArrayList();
                            for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres){
                                String nom=cpi.getName();
                                // Only ports whose names contain COM or ACM are offered to the
                                // FM200 card; the others are just reported.
                                if(nom.contains("COM")||nom.contains("ACM")){
                                    potentiels.add(cpi);
                                    System.out.println(nom+" est un bon candidat pour fm200.");
                                }else{
                                    System.out.println(nom+" n'est pas un bon candidat pour fm200.");
                                }
                            }
                            if(potentiels.size()>0){
                                fm200Card=new Fm200Card(pointsFm200,potentiels);
                                // The port chosen by the card leaves libres so the Arduino and
                                // radio readers below do not probe it.
                                libres.remove(fm200Card.getPort());
                            }
                        }
                    }else{
                        Logger.getLogger("org.torlavel").info("Le support des FM200 fdl est désactivé dans le fichier config.xml");
                    }
                    
                    if(e.getChild("arduino")!=null){
                        db=DatabaseManager.getInstance(DatabaseManager.configKey);
                        HashMap hashCartes=db.loadArduinoPoints();
                        if(!hashCartes.isEmpty()){
                            // When every point has a card, the whole card map goes to the port
                            // manager. Otherwise each card builds its own ArduinoCard over the
                            // ports still free.
                            if(DatabaseManager.getInstance(DatabaseManager.configKey).allPointsHaveCard()){                         
                                System.out.println("Je suis dans le cas où il n'y a que des arduinos ...");
                               portSearcher.setListenersByCard(hashCartes);
                            }else{
                                Logger.getLogger("org.torlavel").log(Level.INFO,"Je vois {0} cartes arduino définies.",hashCartes.size());
                                if(libres.size()>0){
                                    Iterator it=hashCartes.keySet().iterator();
                                    while(it.hasNext()){
                                        Integer idCarte=(Integer)it.next();
                                        // Each ArduinoCard receives the current libres, which
                                        // already lacks the ports taken by earlier cards in this
                                        // loop.
                                        ArduinoCard device=new ArduinoCard(idCarte,(List)hashCartes.get(idCarte),libres);
                                        // Only cards that found sources are kept, and only their
                                        // ports are removed from libres.
                                        if(device.hasSources()){
                                            libres.remove(device.getPort());
                                            activeDevices.add(device);
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        Logger.getLogger("org.torlavel").info("Le support des arduinos est désactivé dans le fichier config.xml");
                    }

                    // Wireless M-Bus points are loaded through a static method, with no config
                    // role, and are used only when some port is still free.
                    List pointsRadio=DatabaseManager.loadWmbusPoints();
                    if( (!pointsRadio.isEmpty()) && (libres!=null) && (!libres.isEmpty()) ){
                        for (Object r : pointsRadio) {
                            RadioSeries rs=(RadioSeries)r;
                            // Each radio series is started in its own thread right away, before
                            // any port handler is registered.
                            Thread t=new Thread(rs);
                            t.start();
                            runnables.add(rs);
                        }
                        // An AmberSearch handler is registered for every free port whose name does
                        // not contain ACM, and all handlers share the same point list.
                        for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres){
                            if(!cpi.getName().contains("ACM")){
                                System.out.println("Je lance une recherche d'Amber");
                                portSearcher.putHandler(cpi.getName(),
                                    new AmberSearch(portSearcher,pointsRadio));
                            }
                        }
                    }
                    
                    if(libres!=null){
                        if(libres.size()>0){
                            if(e.getChild("radioteck")!=null && libres.size()>0){
                                CommPortIdentifier cpid=null;
                                // Picks the last non-ACM port in the set's iteration order.
                                for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres){
                                    if(!cpi.getName().contains("ACM")){
                                        cpid= cpi;
                                    }
                                }
                                if(cpid!=null){
                                    db=DatabaseManager.getInstance(DatabaseManager.configKey);
                                    List radioPoints=db.loadRadioPoints();
                                    // The radio device is created only when the config database
                                    // lists radio points.
                                    if (!radioPoints.isEmpty()){

                                           int secondes=20;
                                           System.out.println("J'attends "+secondes+"sec et je suppose que je peux configurer la carte radio sur le port "+cpid.getName()+".");
                                           try {
                
                                               // Waits 20 × 1000 = 20000 ms before opening the
                                               // port. An interrupt is logged and creation
                                               // continues.
                                               Thread.sleep(secondes*1000);
                                           } catch (InterruptedException ex) {
                                               Logger.getLogger(ImpulsionReader.class.getName()).log(Level.SEVERE, null, ex);
                                           }
                
                
                                        radioDevice=new RadioDevice(
                                                                cpid,
                                                                radioPoints
                                                            );
                                    }
                                }
                            }else{
                                Logger.getLogger("org.torlavel").info("Le support des recepteurs radiotech est désactivé dans le fichier config.xml");
                            }
                        }else{
                            // Reached when the FM200 and Arduino readers have taken every port
                            // that was free at the start.
                            Logger.getLogger("org.torlavel").info("Les ports usbs sont tous attribués à une carte.");
                        }
                    }
                }else{
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "1 Je ne vois aucun périphérique USB.");
                    Logger.getLogger("org.torlavel").info("2 Je ne vois aucun périphérique USB.");
                }
            }
            /**** *Plus* de ports USB ****/
            
            Element eListe=configRoot.getChild("listePxs");
            // Each child of listePxs describes one measurement point; entries not marked for
            // listening create nothing.
            if (eListe!=null){
                List enfants=eListe.getChildren();
                for(Iterator i=enfants.iterator();i.hasNext();){
                    Element px=(Element)i.next();
                    // Defaults: card 1, id 0, ratio 1.0, version 1.0, and neither listening nor
                    // real-time display.
                    boolean ecouter=false;
                    int carte=1;
                    boolean afficheTempsReel=false;
                    int idPointMes=0;
                    float version=1.0f;
                    double ratio=1.0;
                    PulseSeries ms=null;
                    
                    if(px.getChild("IdPointMes")!=null){
                        // A non-numeric IdPointMes or ratioCompteur throws NumberFormatException
                        // out of buildDevices. activeDevices is already non-null by then, so a
                        // later call returns the partial list.
                        idPointMes=Integer.parseInt(px.getChild("IdPointMes").getValue());
                    }
                    Element eRatio=px.getChild("ratioCompteur");
                    if(eRatio!=null){
                        ratio=Double.parseDouble(eRatio.getValue());
                    }
                    Element eEcouter=px.getChild("ecouter");
                    if(eEcouter!=null){
                        // The ecouter child wins over the attribute. Boolean.parseBoolean gives
                        // true only for "true" in any case.
                        ecouter=Boolean.parseBoolean(eEcouter.getValue());
                    }
                    else
                    {
                        if(px.getAttribute("ecouter")!=null)
                        {
                            // An attribute that is not a valid boolean is ignored, leaving ecouter
                            // false.
                            try{ecouter=px.getAttribute("ecouter").getBooleanValue();}catch(DataConversionException ex){}
                        }
                    }
                    // The attribute is read first, so an afficheTempsReel child, when present,
                    // overrides it.
                    if(px.getAttribute("afficheTempsReel")!=null)
                    {
                        try{afficheTempsReel = px.getAttribute("afficheTempsReel").getBooleanValue();}catch(DataConversionException ex){};
                    }
                    if(px.getChild("afficheTempsReel")!=null)
                    {
                        afficheTempsReel = Boolean.parseBoolean(px.getChild("afficheTempsReel").getTextTrim());
                    }
                    // The type attribute, trimmed, only matters for the factice branch below.
                    String measureType="other";

                    if (px.getAttributeValue("type")!=null)
                        measureType=px.getAttributeValue("type").trim();
                        
                    // fichiersZigbee is tested with a separate if, so an entry can add a Zigbee
                    // file processor and also match one of the branches below.
                    if(ecouter){
                        /**** ZigBee ****/
                        if (px.getChild("fichiersZigbee")!=null){
                            // The Zigbee file path is taken relative to basePath.
                            String path=basePath+File.separator+px.getChild("fichiersZigbee").getValue();
                            ZigbeeFileProcessor zigbeeFileProcessor=new ZigbeeFileProcessor(path);
                            activeDevices.add(zigbeeFileProcessor);
                        }
                        if (px.getChild("carteNI")!=null)
                        {
                            Element eNomCanal=null;
                            // A carteNI element without nomCanal creates no series, so nothing is
                            // buffered or shown for that entry.
                            if(px.getChild("carteNI").getChild("nomCanal")!=null){
                                eNomCanal=px.getChild("carteNI").getChild("nomCanal");
                                String nomCanal=eNomCanal.getValue();

                                //Mode SIMULATION
                                if (px.getChild("modeDemo") !=null && Boolean.parseBoolean(px.getChildText("modeDemo")))
                                    new DemoSimulator(idPointMes);

                                //Mode DEBUG
                                boolean debugMode=false;
                                if (px.getChild("modeDebug") !=null && Boolean.parseBoolean(px.getChildText("modeDebug")))
                                    debugMode=true;

                                ms=new AnalogChannel(idPointMes,carte,ratio,nomCanal,afficheTempsReel);
                                ms.setDebugMode(debugMode);

                                if(px.getChild("carteNI").getChild("version")!=null){
                                    version=Float.parseFloat(px.getChild("carteNI").getChildText("version"));
                                }
                                // Hands the channel to the NI card for its device number, using
                                // this entry's carteNI version.
                                addPointReader ((AnalogChannel)ms, version);
                            }
                        }   
                        else if(px.getChild("zigbee") != null)
                        {
                            Element eZigbee=px.getChild("zigbee");
                            String port=eZigbee.getChildText("port");
                            // numeroModule is parsed as hexadecimal; for example "1A2B" gives
                            // 6699.
                            long numModule=Long.parseLong(eZigbee.getChildText("numeroModule"),16);
                            ms = new ZigbeePoint(idPointMes, carte, ratio, numModule, afficheTempsReel);
                            if(zigbeeDevice == null) {
                                // Zigbee output files go to xmlZigbee_out under basePath.
                                zigbeeDevice = new ZigbeeDevice(port, basePath+File.separator+"xmlZigbee_out"+File.separator);
                            }
                            zigbeeDevice.addSource(ms);
                        }
                        else if(px.getChild("radio") != null)
                        {
                            Element eRadio=px.getChild("radio");
                            String port=eRadio.getChildText("port");
                            // Unlike the Zigbee module number, the radio module number is parsed
                            // as decimal.
                            int numModule=Integer.parseInt(eRadio.getChildText("numeroModule"));
                            
                            ms=new RadioPoint(idPointMes,carte,ratio,numModule,afficheTempsReel);
                            
                            if(eRadio.getChild("factice")!=null){
                                if(Boolean.parseBoolean(eRadio.getChildText("factice"))){ //Mode démo
                                    try {
                                        // A factice radio with true text builds a FakeRadioDevice
                                        // for the idpm attribute, replacing any radio device set
                                        // earlier.
                                        int idpm=eRadio.getChild("factice").getAttribute("idpm").getIntValue();
                                        radioDevice=new FakeRadioDevice(idpm);
                                    } catch (DataConversionException ex) {
                                    }
                                }
                                else
                                {
                                    if(radioDevice==null)
                                    {   
                                        System.out.println("Attention, ce cas 1 n'est plus supporté.");
                                    }
                                }
                            }
                            else
                            {
                                if(radioDevice == null) { 

                                    // Rescans the free ports for one whose name contains the
                                    // configured port text; finding one only prints a message.
                                    Set libres2=PortSession.findFreePorts();
                                    CommPortIdentifier impulsionCP=null;
                                    for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres2){
                                        if(cpi.getName().contains(port)) impulsionCP=cpi;
                                    }
                                    if(impulsionCP!=null){
                                        System.out.println("Attention, ce cas 2 n'est plus supporté.");
                                    }
                                }
                            }
                            // The series reaches a device only if a radio device exists at this
                            // point.
                            if(radioDevice!=null) radioDevice.addSource(ms);
                        }
                        else if (px.getChild("nomCanal")!=null)
                        {
                            String canal=px.getChild("nomCanal").getValue();
                            // A channel name starting with Dev is read by an NI card; any other
                            // name is read through the sound card.
                            if (canal.startsWith("Dev")){ //NI
                                if (px.getChild("modeDemo") !=null && Boolean.parseBoolean(px.getChildText("modeDemo")))
                                    new DemoSimulator(idPointMes);
                                ms=new AnalogChannel(idPointMes,carte,ratio,canal,afficheTempsReel);
                                if(px.getChild("version") != null){
                                    version=Float.parseFloat(px.getChildText("version"));
                                }
                                
                                //Mode DEBUG
                                boolean debugMode=false;
                                // The debug flag is set on the series and, through addPointReader,
                                // on its card.
                                if (px.getChild("modeDebug") !=null && Boolean.parseBoolean(px.getChildText("modeDebug")))
                                    debugMode=true;
                                
                                ms.setDebugMode(debugMode);
                                addPointReader((AnalogChannel)ms,version);
                            }else{ //Son
                                collector=new SoundCard();
                                // Sound series get the label "P".
                                ms=new PulseSeries(idPointMes,"P",carte,ratio,afficheTempsReel);
                                collector.addSource(ms);
                            }
                        }
                        
                        /**** Simulation ****/
                        else if(measureType.startsWith("factice")){
                            // Defaults for simulated points: interval 500, variation 1, palier 1.
                            // The interval is read from a child named intervale.
                            double interval=500;
                            double variation=1;
                            int palier=1;
                            if(px.getChild("variation")!=null){
                                variation=Double.parseDouble(px.getChildText("variation"));
                            }
                            if(px.getChild("intervale")!=null){
                                interval=Double.parseDouble(px.getChildText("intervale"));
                            }
                            if(px.getChild("palier")!=null){
                                palier=Integer.parseInt(px.getChildText("palier"));
                            }
                            ms=new AnalogChannel(idPointMes,carte,ratio,"",afficheTempsReel);
                            // All factice points share one SimulatedNiCard under key 0, built with
                            // the parameters of the first factice entry.
                            if(!devicesByChannel.containsKey(0)){
                                devicesByChannel.put(0,new SimulatedNiCard(interval,variation,palier));
                            }
                            ((AcquisitionDevice)devicesByChannel.get(0)).addSource(ms);
                        }
                        
                        if(ms!=null){
                            // The buffer holds tpsReelSeconds × 60 acquisitions; for example 20
                            // gives 1200.
                            ms.setBufferSize(tpsReelSeconds*60); //Taille de mémoire tampon pour les acquisitions.
                            // Only points shown in real time are recorded in measures and so in
                            // info.xml.
                            if(afficheTempsReel) {
                                addMeasurement(ms);
                            }
                        }
                    }
                }
            }
        // Each listeTxs entry must have nomCanal and IdPointMes children; without them getChild
        // returns null and getValue fails.
        Element eListe2=configRoot.getChild("listeTxs");
            if (eListe2!=null){
                List enfants=eListe2.getChildren();
                for(Iterator i=enfants.iterator();i.hasNext();){
                    Element px=(Element)i.next();
                    boolean ecouter=false;
                    int carte=1;
                    String canal;
                    boolean afficheTempsReel=false;
                    
                    canal=px.getChild("nomCanal").getValue();
                    int idPointMes=Integer.parseInt(px.getChild("IdPointMes").getValue());

                    // As for listePxs, the afficheTempsReel child overrides the attribute.
                    if(px.getAttribute("afficheTempsReel")!=null)
                    {
                        try{afficheTempsReel = px.getAttribute("afficheTempsReel").getBooleanValue();}catch(DataConversionException ex){};
                    }
                    if(px.getChild("afficheTempsReel")!=null)
                    {
                        afficheTempsReel = Boolean.parseBoolean(px.getChild("afficheTempsReel").getTextTrim());
                    }

                    // Here listening is read only from the attribute. An invalid value prints the
                    // exception and skips the entry.
                    if(px.getAttribute("ecouter")!=null){
                        try{
                            ecouter=px.getAttribute("ecouter").getBooleanValue();
                            
                            if(ecouter){
                                // Transmitter modules go to the NI card of their channel with card
                                // 1, and version 1 unless a version child is given.
                                TransmitterModule mc=new TransmitterModule(idPointMes,carte,canal,afficheTempsReel);
                                float version=1;
                                if(px.getChild("version") != null){
                                    version=Float.parseFloat(px.getChildText("version"));
                                }
                                addPointReader(mc,version);
                            }
                        }catch(DataConversionException ex){
                            ex.printStackTrace();
                        }
                    }                    
                }
            }
            // Each listeGxs entry must have IdPointMes and ratioCompteur; only entries with a
            // radio child produce a series.
            Element eListeGx=configRoot.getChild("listeGxs");
            if(eListeGx!=null){
                List enfants=eListeGx.getChildren();
                for(Iterator i=enfants.iterator();i.hasNext();){
                    Element px=(Element)i.next();
                    int idPointMes=Integer.parseInt(px.getChild("IdPointMes").getValue());
                    double ratio=Double.parseDouble(px.getChild("ratioCompteur").getValue());
                    boolean ecouter=false;
                    // Same ecouter precedence as for listePxs: child first, then attribute, and an
                    // invalid attribute leaves false.
                    Element eEcouter=px.getChild("ecouter");
                    RadioSeries ms=null;
                    if(eEcouter!=null){
                        ecouter=Boolean.parseBoolean(eEcouter.getValue());
                    }
                    else
                    {
                        if(px.getAttribute("ecouter")!=null)
                        {
                            try{ecouter=px.getAttribute("ecouter").getBooleanValue();}catch(DataConversionException ex){}
                        }
                    }
                    if(ecouter){
                        
                        if(px.getChild("radio")!=null){
                            Element eRadio=px.getChild("radio");
                            String port=eRadio.getChildText("port");
                            int numModule=Integer.parseInt(eRadio.getChildText("numeroModule"));
                            boolean afficheTempsReel=false;
                            if(px.getAttribute("afficheTempsReel")!=null)
                            {
                                try{afficheTempsReel = px.getAttribute("afficheTempsReel").getBooleanValue();}catch(DataConversionException ex){};
                            }
                            if(px.getChild("afficheTempsReel")!=null)
                            {
                                afficheTempsReel = Boolean.parseBoolean(px.getChild("afficheTempsReel").getTextTrim());
                            }
                            // Gas points are read as IntervalSeries on card 1 with the configured
                            // module number.
                            ms=new IntervalSeries(idPointMes,1,ratio,numModule,afficheTempsReel);
                            if(radioDevice==null){   
                                // Rescans the free ports for one matching the configured port
                                // text; a match only prints a message.
                                Set libres2=PortSession.findFreePorts();
                                CommPortIdentifier impulsionCP=null;
                                for(CommPortIdentifier cpi:(Set<CommPortIdentifier>)libres2){
                                    if(cpi.getName().contains(port)) impulsionCP=cpi;
                                }
                                if(impulsionCP!=null){
                                    System.out.println("Attention, ce cas 3 n'est plus supporté.");
                                }
                            }
                            ms.setBufferSize(tpsReelSeconds*60);
                            if(afficheTempsReel) {
                                // Gas points are never added to measures, so they do not appear in
                                // info.xml.
                                System.out.println("Je ne gère pas l'affichage du gaz en temps reel");
                            }
                            // As for radio points, the series is attached only when a radio device
                            // exists.
                            if(radioDevice!=null) radioDevice.addSource(ms);
                        }
                    }
                }
            }

            for (Iterator it = devicesByChannel.values().iterator(); it.hasNext();) {
                AcquisitionDevice device = (AcquisitionDevice) it.next();
                // Per-channel cards, NI and simulated, join the active list only when some point
                // was added to them.
                if( device.hasSources() ) activeDevices.add(device);
            }
            // Shared devices are added in this fixed order after the per-channel cards. Null
            // entries are skipped and empty ones are only reported.
            AcquisitionDevice[] seq={portSearcher,radioDevice,fm200Card,collector,zigbeeDevice};
            for(AcquisitionDevice device:seq){
                if(device!=null){
                    if ( device.hasSources() ) {
                        activeDevices.add(device);
                    } else {
                        System.out.println(device + " ne doit rien écouter ");
                    }
                }
            }
        }
        // Runs on every call, including repeat calls that skip the build, so the info files are
        // rewritten each time.
        writeInfoFiles();
        return activeDevices;
    }
    
    /**
     * Groups the ids of active points by LettreTable followed by "1m"; for example letter E gives
     * key "E1m". Points with a radio module number above 0 are also listed under "trameRadio".
     */
    HashMap queryPointsByType(){
        HashMap r=new HashMap();
        String sql="SELECT P.IdPointMes , LettreTable , numeroModule "+
                "FROM pointmes P "+
                "LEFT JOIN pointmes_radio R ON ( P.IdPointMes = R.IdPointMes  )"+
                " , tbltypedonnees T"+
                " WHERE T.IdTypeDonnee = P.IdTypeDonnee"+
                " AND P.Actif = 1"+
                " ORDER BY IdPointMes ASC";
        // The statement comes from the config role instance.
        DatabaseManager dbm=DatabaseManager.getInstance(DatabaseManager.configKey);
        Statement sm=dbm.createStatement();
        try {
            ResultSet rs=sm.executeQuery(sql);
            // Rows arrive in ascending IdPointMes order, so every list in the map is sorted.
            while(rs.next()) {
                String cle=rs.getString(2)+"1m";
                // getInt returns 0 for the SQL NULL produced by the left join, so points without a
                // radio row stay out of trameRadio.
                int numeroModule=rs.getInt(3);
                //Création si besoin.
                if(!r.containsKey(cle)){
                    r.put(cle,new LinkedList());
                }
                //Ajout dans la hashmap.
                ((List)r.get(cle)).add(rs.getInt(1));
                
                if(numeroModule>0){
                    cle="trameRadio";
                    if(!r.containsKey(cle)){
                        r.put(cle,new LinkedList());
                    }                    
                    ((List)r.get(cle)).add(rs.getInt(1));
                }
            }
            DatabaseManager.getInstance(DatabaseManager.dataKey).closeStatement(sm);
        } catch (SQLException ex) {
            // On an SQLException the map built so far is returned.
            ex.printStackTrace();
        }
        return r;
    }
    
    /**
     * Indexes every source of every active device by id, in ascending order. If two devices share
     * an id, the later device wins. buildDevices must have run first, because activeDevices is
     * null before that.
     */
    TreeMap getPointsById(){
        TreeMap r=new TreeMap();
        for(Iterator i=activeDevices.iterator();i.hasNext();){
            AcquisitionDevice device=(AcquisitionDevice)i.next();
            for(Iterator j=device.getSources().iterator();j.hasNext();){
                Measurement ms=(Measurement)j.next();
                r.put(ms.getId(),ms);
            }
        }
        return r;
    }
    
    /**
     * Returns the text of the named child of the config root. A missing key, or a null configRoot,
     * raises NullPointerException, which is caught and logged and leaves the empty string.
     */
    String getConfigValue(String key) {
        String r="";
        try{
            r=configRoot.getChild(key).getValue();
        } catch (NullPointerException ex) {
            Logger.getLogger("org.torlavel").info("Le champs \""+key+"\" n'existe pas dans le fichier de config.");
        } //Si la clé n'existe pas...
        return r;
    }    
    
    /**
     * Returns the live list rather than a copy.
     */
    public LinkedList getMeasurements(){
        return measures;
    }
    
    /**
     * Called by buildDevices for every series flagged for real-time display.
     */
    public void addMeasurement(PulseSeries p){
        measures.add(p);
    }
    
    public boolean isShowingInfo(){
        // True only when afficherInfo reads "true" in any case; a missing key gives an empty
        // string and so false.
        return getConfigValue("afficherInfo").equalsIgnoreCase("true");
    }
    
    public boolean isShowingUnknownAntennas(){
        // Same rule as isShowingInfo, applied to afficherAntennesInconnues.
        return getConfigValue("afficherAntennesInconnues").equalsIgnoreCase("true");
    }
}
