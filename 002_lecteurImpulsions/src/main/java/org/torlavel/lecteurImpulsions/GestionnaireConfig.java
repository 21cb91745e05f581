/*
 * Loads config.xml from a given directory into a JDOM root element held by one shared instance,
 * and uses it to set database connection parameters, build an optional HTTP uploader and assemble
 * the acquisition cards that read the measurement points. getInstance(path) must run first: it
 * parses the file and configures the databases, and the no-argument getInstance returns null until
 * then. getCartesAcquisitions scans the serial ports and queries the database for FM300, FM200,
 * Arduino, wM-Bus and radio points. It then walks the listePxs, listeTxs and listeGxs sections,
 * keeps the cards that have something to listen to, caches that list and writes info.xml for the
 * points shown in real time. getVxs later merges what those cards report, keyed by point id.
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
 * GestionnaireConfig charge le fichier config.xml.
 * Il y a toujours une seule instance de cette classe.
 */
public class GestionnaireConfig
{
	/**
	 * Root element of config.xml, read once in the constructor; it stays null if the file cannot
	 * be read or parsed.
	 */
	private Element config;
	/**
	 * The shared instance, created by the first call to getInstance(path).
	 */
	private static GestionnaireConfig g;
	/**
	 * Points flagged for real-time display, filled through addVxsAAfficher while
	 * getCartesAcquisitions runs and written out as idpointmes entries by ecrireInfoTempsReel.
	 */
	private LinkedList<VxsImpulsionsFilaire> PxsAafficher=new LinkedList<VxsImpulsionsFilaire>();
	String base64Auth="";
	/**
	 * Cards keyed by device number: one CarteAcquisitionExe per NI device used by PxsNi and Txs
	 * points, and key 0 receives a CarteAcquisitionFactice for simulated points when no card holds
	 * that key yet.
	 */
	HashMap<Integer, CarteAcquisition> carteAcquisitions = new HashMap<Integer, CarteAcquisition>();
	CarteAcquisitionAudio carteAudio;
	CarteAcquisition carteRadio;
	CarteAcquisition carteRadioZigbee;
	/**
	 * Cached result of getCartesAcquisitions; while null, the next call builds the whole list, and
	 * afterwards the list is returned as is.
	 */
	ArrayList<CarteAcquisition> listeCarteAcquisition;
	/**
	 * Handed to the FM300, FM200 and Arduino-only points and to the forced Amber detectors, and
	 * itself listed as an acquisition card at the end of getCartesAcquisitions.
	 */
	GestionnairePortsUSB gestionnairePortUSB=new GestionnairePortsUSB();
	/**
	 * Directory holding config.xml; it is also the base path for the NI exe cards, the Zigbee
	 * input files and the xmlZigbee_out output directory.
	 */
	String pathLecteurImpulsion = "";

	
	/**
	 * Parse errors are printed, not rethrown, so construction always completes, possibly with
	 * config left null.
	 */
	private  GestionnaireConfig(String path)
	{
		pathLecteurImpulsion=path;
		SAXBuilder parser = new SAXBuilder();
		String fname=pathLecteurImpulsion+File.separator+"config.xml";
		try {
			config=parser.build(new File(fname)).getRootElement();
		} catch (JDOMException ex) {
			ex.printStackTrace();
		}catch (IOException ex) {
			
			System.out.println("Impossible d'accéder à "+fname);
			ex.printStackTrace();
		};
	}
	
	/**
	 * Serial driver shared by the whole program, created on the first call to getRXTXDriver and
	 * reused after that.
	 */
	private static RXTXCommDriver driver;
	
	/** Sortie a faire à la fin du logiciel.
	 * 
	 */
	public List<Vxs> pointAeteindreAlaFin=new LinkedList<Vxs>();
	/**
	 * Returns the live list, which getCartesAcquisitions fills with the configured FM300 point and
	 * every wM-Bus point it starts.
	 */
	public List<Vxs> getPointAeteindreAlaFin(){
		return pointAeteindreAlaFin;
	}

	/**
	 * Only the first call uses the path; later calls return the existing instance unchanged,
	 * whatever path they pass.
	 */
	public static GestionnaireConfig getInstance(String path)
	{
		if (g==null)
		{
			g=new GestionnaireConfig(path);
			// Database parameters are set immediately after parsing, so any later Db.getInstance
			// call already has its connection settings.
			g.configureBD();
		}
			
		return g;
	}
	
	/*
	 * Normalement il ne devrait y avoir qu'un seul driver pour tout le logiciel.
	 * Toutes les autres classes peuvent faire appel à cette méthode avant l'appel à
	 * CommPortIdentifier.getPortIdentifiers().
	 */
	public static RXTXCommDriver getRXTXDriver(){
		// A driver built by an earlier call is returned without creating a new one.
		if(driver!=null){
			return driver;	
		}
		try {
			// CommPortIdentifier a déjà initialisé son driver : un second initialize() enregistre
			// chaque port deux fois, et la fermeture d'un port libère alors l'autre enregistrement.
			driver = new RXTXCommDriver();
		} catch(UnsatisfiedLinkError ex){
			Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
			System.err.println("Veuillez vérifier que la librairie RXTXSerial est bien installée sur cette machine.");
			System.err.println(System.getProperty("java.library.path"));
			// When the native library cannot be loaded, the library search path is printed and the
			// program ends with exit status 0.
			System.exit(0);
		}
		return driver;
	}
	
	/**
	 * Returns null until getInstance(path) has created the instance.
	 */
	public static GestionnaireConfig getInstance()
	{
		if (g==null)
			return null;
		return g;
	}

	/**
	 * A DataBases section wins: each db element passes its role, server, database, login and
	 * password attributes as they are. Otherwise the legacy nomBD, loginBD and passwordBD
	 * elements, only when all three exist, give the same localhost settings to both the
	 * TYPE_CONFIG and TYPE_DATA roles. With neither form present, nothing is set.
	 */
	void configureBD()
	{
		if(config.getChild("DataBases")!=null){
			for(Element e : (List<Element>) config.getChild("DataBases").getChildren("db")){
				Db.setParametresConnexion(e.getAttributeValue("role"), e.getAttributeValue("server"), e.getAttributeValue("database"), e.getAttributeValue("login"), e.getAttributeValue("password"));
			}
		} else {
			//pour assurer une compatibilité ascendante
			if(config.getChild("nomBD")!=null&&
				config.getChild("loginBD")!=null&&
				config.getChild("passwordBD")!=null){
				Db.setParametresConnexion(Db.TYPE_CONFIG,"localhost",config.getChild("nomBD").getValue(),config.getChild("loginBD").getValue(),config.getChild("passwordBD").getValue());		
				Db.setParametresConnexion(Db.TYPE_DATA,"localhost",config.getChild("nomBD").getValue(),config.getChild("loginBD").getValue(),config.getChild("passwordBD").getValue());		
			}
		}
	}
	
	/**
	 * Returns null unless an upload element exists, its actif attribute is true, and both host and
	 * subdir are given; login and password may be null. The proxy section is read only once an
	 * uploader exists.
	 */
	UploaderHTTPclient getUploader()
	{
		UploaderHTTPclient uploader=null;
		Element e = config.getChild("upload");
		if (e!=null){
			if(e.getAttribute("actif")!=null)
			{
				try {
					// A non-boolean actif value raises DataConversionException, which is printed,
					// and null is returned.
					if(e.getAttribute("actif").getBooleanValue()==true)
					{
						String host=e.getChildText("host");
						String subdir=e.getChildText("subdir");
						String login=e.getChildText("login");
						String password=e.getChildText("password");
						if (host!=null&&subdir!=null){
							uploader = new UploaderHTTPclient(host,subdir,login,password);
						}
					}		
				} catch (DataConversionException ex) {
					ex.printStackTrace();
				}
			}

			if(uploader!=null)
			{
				e = config.getChild("proxy");
				if ((e!=null)&&(e.getAttribute("actif")!=null))
				{
					try {
						if(e.getAttribute("actif").getBooleanValue()==true)
						{
							String host = e.getChildText("host");
							// A missing or non-numeric port throws NumberFormatException, which is
							// not caught in this method.
							int port = Integer.parseInt(e.getChildText("port"));
							uploader.setProxy(host, port);
							// Proxy credentials are applied only when the authentification
							// attribute is present and true.
							if (e.getAttribute("authentification")!=null && e.getAttribute("authentification").getBooleanValue()==true)
							{
								String login = e.getChildText("login");
								String password = e.getChildText("password");
								uploader.setAuthentification(login, password);
							}
						}
					} catch (DataConversionException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return uploader;
	}
	
	/**
	 * Does nothing when no point is shown in real time. Otherwise it writes info.xml into each
	 * directory listed in pathTempsReelBase, or into the parent of pathTempsReel when that field
	 * is absent or empty.
	 */
	void ecrireInfoTempsReel()
	{
		if(! PxsAafficher.isEmpty())
		{
			String path=getInstance().getValue("pathTempsReelBase");
			// getValue renvoie une chaîne vide si le champ est absent
			if(path==null || path.isEmpty())
			{
				File f=new File(getInstance().getValue("pathTempsReel")+"/../info.xml");
				ecrireInfoTempsReel(f);
			}
			else
			{
				// Directories are separated by semicolons and empty pieces are skipped: "a;;b"
				// writes a/info.xml and b/info.xml.
				for (String s:path.split(";"))
				{
					if(s.isEmpty())
						continue;
					File f=new File(s+"/info.xml");
					ecrireInfoTempsReel(f);
				}
			}
		}
	}
			
	/**
	 * Overwrites f with an info root holding one idpointmes element per displayed point, in the
	 * order they were added; I/O errors are printed and not rethrown.
	 */
	void ecrireInfoTempsReel(File f)
	{
		if(! PxsAafficher.isEmpty())
		{
			try {
				// On ouvre le fichier en écriture.
				FileWriter fw=new FileWriter(f);
				Document d=new Document();
				Element b=new Element("info");
				
				// On ajoute tous les idpointmes à afficher.
				for (VxsImpulsionsFilaire p:PxsAafficher)
				{
					Element c=new Element("idpointmes");
					c.setText(p.idPointMes+"");
					b.addContent(c);
				}
				d.setContent(b);
				XMLOutputter sortie=new XMLOutputter();
				sortie.output(d, fw);
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * One card is created per device number, using the version of the first point seen for that
	 * device; versions given by later points for the same device are ignored.
	 */
	void addVxsToCarteAcquisitions(VxsCarteNi p,float version )
	{
		int numDevice = p.getNumDevice();
		if (! carteAcquisitions.containsKey(numDevice))
		{
			carteAcquisitions.put(numDevice,(new CarteAcquisitionExe(pathLecteurImpulsion, version,numDevice)));
		}
		// Debug mode is switched on when any point of the device asks for it and is never switched
		// off here.
		if (p.getModeDebug())
			carteAcquisitions.get(numDevice).setModeDebug(true);
		carteAcquisitions.get(numDevice).add(p);
		
	}
	
	/**
	 * Builds the card list on the first call only. Serial ports are claimed in a fixed order,
	 * FM300, FM200, Arduino, wM-Bus/Amber, then radio, and each stage removes the port it takes
	 * from portsUSBpotentiels so later stages do not reuse it. The XML point lists are read next,
	 * and finally every card with something to listen to is collected.
	 */
	ArrayList<CarteAcquisition> getCartesAcquisitions()
	{
		if (listeCarteAcquisition==null)
		{
			Set<CommPortIdentifier> portsUSBpotentiels = null;
			
			// Set of serial ports currently free; later steps remove from it the ports they claim.
			portsUSBpotentiels = AbstractCarteAcquisitionCOM.getAvailableSerialPorts();
			// Vérification en cas de disfonctionnement lié à un UUCP vérouillé
			if (portsUSBpotentiels.isEmpty())
			{
				Runtime r= Runtime.getRuntime();
				try {
					// When no port is seen, lock files matching /var/lock/LCK* are deleted and the
					// scan is run once more; a failure to launch the shell is ignored.
					r.exec(new String[]{"/bin/sh", "-c", "rm -rf /var/lock/LCK*"});
				} catch (IOException ex){}
				portsUSBpotentiels = AbstractCarteAcquisitionCOM.getAvailableSerialPorts();
			}
			CarteAcquisitionFM200FDL carteFM200 = null;
			listeCarteAcquisition = new ArrayList<CarteAcquisition>();

			// Makes sure the configuration database instance exists before the static Db queries
			// below run.
			Db.getInstance(Db.TYPE_CONFIG);
			
			/* On traite le cas des FM300 un peu à part.
			 */
			Map<Integer,IdPointMes> listIdPointMes=Db.getListeIdPointMes();
			List<PxsFM200fdl> listeFM300 = new LinkedList<PxsFM200fdl>();
			for(IdPointMes id : listIdPointMes.values()){
				// FM300 points are built with the fixed arguments 1, 1.0 and false and taken out
				// of the local id map.
				if(id.isFM300()){
					listeFM300.add(new PxsFM200fdl(id.getId(),1,1.0,false));
				}
			}
			if(!listeFM300.isEmpty()){
				for(PxsFM200fdl f : listeFM300){
					listIdPointMes.remove(f.getIdPointMes());
				}
				ArrayList<CommPortIdentifier> candidatsFM300 = new ArrayList<CommPortIdentifier>();
				for(CommPortIdentifier c : portsUSBpotentiels){
					// Only ports whose name contains ACM qualify. Only the first FM300 point is
					// handed to the port manager, and only when at least one such port exists.
					if(c.getName().contains("ACM")){
						candidatsFM300.add(c);
					}
				}
				if(!candidatsFM300.isEmpty()){
					System.out.println("Je configure un FM300");
					gestionnairePortUSB.setFm300(listeFM300.get(0));
					pointAeteindreAlaFin.add(listeFM300.get(0));
				}
			}
			// Window size in minutes for real-time data; a missing or non-numeric
			// tailleFenetreTempsReel keeps the default of 20.
			int tailleFenetre = 20;
			try{
				tailleFenetre = Integer.parseInt(getInstance().getValue("tailleFenetreTempsReel"));
			}catch (NumberFormatException e){}
			
			
			// The CarteAcquisition element gates every port-based card: without it, no FM200,
			// Arduino, wM-Bus or radio card is built, and only the XML point lists below are read.
			Element e=config.getChild("CarteAcquisition");
			if (e!=null)
			{
				String concatCourte = "";
				for (CommPortIdentifier c : portsUSBpotentiels){concatCourte += c.getName()+",";}
				// Logs the port names joined by commas, with the trailing comma removed.
				if(concatCourte.length()> 0){Logger.getLogger("org.torlavel").log(Level.INFO,"Liste des ports USB :{0}",concatCourte.substring(0, concatCourte.length()-1));}
				if(portsUSBpotentiels.size()>0)
				{
					// Gestion des capteurs FM200 FDL
					if(e.getChild("fm200")!=null)
					{
						List<PxsFM200fdl> listePdmFM200 = Db.getInstance(Db.TYPE_CONFIG).getVxsFM200();
						// When Arduinos and/or FM200s are present, the first FM200 point goes to
						// the port manager. Otherwise a dedicated FM200 card is built over the COM
						// or ACM ports.
						if(Db.getInstance(Db.TYPE_CONFIG).isPresenceArduinoOUFM200() && !listePdmFM200.isEmpty()){
							
							System.out.println("Je suis dans le cas où il y a des arduinos et/ou des FM200FDL.");
							gestionnairePortUSB.setFm200(listePdmFM200.get(0));

						}
						else if(!listePdmFM200.isEmpty())
						{
							// on enlève tous les ports autres que les ports COM
							ArrayList<CommPortIdentifier> candidats = new ArrayList<CommPortIdentifier>();
							for(CommPortIdentifier c : portsUSBpotentiels)
							{
								String s = c.getName();
								if(s.contains("COM")||s.contains("ACM"))
								{
									candidats.add(c);
									System.out.println(s+" est un bon candidat pour fm200.");
								}
								else
								{
									System.out.println(s+" n'est pas un bon candidat pour fm200.");
								}
							}
							
							if(candidats.size()>0)
							{
								carteFM200 = new CarteAcquisitionFM200FDL(listePdmFM200,candidats);
								// On enlève le port utilisé pour les FM200 FDL des ports candidats pour Arduino/Radio
								portsUSBpotentiels.remove(carteFM200.getPortId());
							}
						}
					}
					else
					{
						Logger.getLogger("org.torlavel").info("Le support des FM200 fdl est désactivé dans le fichier config.xml");
					}
					
					//                          #######
					//                          Arduino
					//                          #######

					if (e.getChild("arduino")!=null)
					{
						Db.getInstance(Db.TYPE_CONFIG);

						HashMap<Integer,List<Vxs>> listeV = Db.getVxsArduino();

						if (!listeV.isEmpty())
						{			
							// S'il n'y a que des arduinos on leur alloue les ports USB
							if ( Db.getInstance(Db.TYPE_CONFIG).isPresenceArduinoUniquement() )
							{
								System.out.println("Je suis dans le cas où il n'y a que des arduinos ...");
								gestionnairePortUSB.setListeVxsArduino(listeV);

							}
							else
							{
								Logger.getLogger("org.torlavel").log(Level.INFO,"Je vois {0} cartes arduino définies.",listeV.size());

								if(portsUSBpotentiels.size()>0)
								{

									for (Integer numCarte:listeV.keySet())
									{
										CarteAcquisitionArduino a = new CarteAcquisitionArduino(numCarte,listeV.get(numCarte),portsUSBpotentiels);
										// Only an Arduino card that has something to listen to
										// keeps its port and joins the list; the others release
										// nothing because they took nothing.
										if (a.doitEcouterqqChose())
										{
											portsUSBpotentiels.remove(a.getPortId());
											
											listeCarteAcquisition.add(a);
										}
									}
								}
							}
						}
					}
					else
					{
						Logger.getLogger("org.torlavel").info("Le support des arduinos est désactivé dans le fichier config.xml");
					}



					//                    ##################### 
					//                    Radio radiotech wmbus 
					//                    #####################

					List<VxsImpulsionsRadio> listeWmbus = Db.getVxsWMBus();
					
					if(!listeWmbus.isEmpty()){
						if(portsUSBpotentiels!=null && !portsUSBpotentiels.isEmpty()){

							// Each wM-Bus point runs in its own thread and is recorded so it can
							// be stopped at the end.
							for(VxsImpulsionsRadio v : listeWmbus){
								Thread t = new Thread(v);
								t.start();
								pointAeteindreAlaFin.add(v);
							}
							/* On va tester les ports non utilisés pour voir si un ambers y est connecté.
							 * 
							 * Cette partie doit être mis en place après que les Vxs wmbus soient constitués car
							 * l'amber a besoin de savoir quels numéros de modules rechercher.
							 */
							for(CommPortIdentifier c : portsUSBpotentiels){
								// Every remaining port whose name lacks ACM gets a forced Amber
								// detector, which knows the full list of wM-Bus points to search
								// for.
								if(!c.getName().contains("ACM")){
									System.out.println("Je lance une recherche d'Amber");
									gestionnairePortUSB.addPortForce(c.getName(), new DetecteurAmber(gestionnairePortUSB,listeWmbus));
								}
							}
						}
					}
					
					//                    #####
					//                    Radio
					//                    #####

					if (portsUSBpotentiels!=null )
					{
						if (portsUSBpotentiels.size()>0)
						{
							if (e.getChild("radioteck")!=null)
							{
								CommPortIdentifier portUsbProbable = null;
								// The last non-ACM port in the set's iteration order is the one
								// kept.
								for(CommPortIdentifier s : portsUSBpotentiels){
									if (!s.getName().contains("ACM")){
										portUsbProbable = s;
									}
								}
								if (portUsbProbable!=null)
								{
									// Liste des Vxs Radio
									Db.getInstance(Db.TYPE_CONFIG);
									List<Vxs> l=Db.getVxsRadio();
									if (!l.isEmpty())
									{
										int attente=20;
										System.out.println("J'attends "+attente+"sec et je suppose que je peux configurer la carte radio sur le port "+portUsbProbable.getName()+".");
										try {
											// Waits 20 seconds (attente times 1000 ms) before
											// building the radio card on that port.
											Thread.sleep(attente*1000);
										} catch (InterruptedException ex) {
											Logger.getLogger(GestionnaireConfig.class.getName()).log(Level.SEVERE, null, ex);
										}
										carteRadio=new CarteAcquisitionRadio(portUsbProbable,l);
									}
								}
							}
							else
							{
								Logger.getLogger("org.torlavel").info("Le support des recepteurs radiotech est désactivé dans le fichier config.xml");
							}

						}
						else
							Logger.getLogger("org.torlavel").info("Les ports usbs sont tous attribués à une carte.");
					}
				}
				else{
					Logger.getLogger("org.torlavel").log(Level.WARNING, "1 Je ne vois aucun périphérique USB.");
					Logger.getLogger("org.torlavel").info("2 Je ne vois aucun périphérique USB.");
				}
			}

			// Each child of listePxs describes one point; only points whose ecouter value is true
			// produce anything.
			e=config.getChild("listePxs");
			if (e!=null)
			{
				for (Element p:(List<Element>) e.getChildren())
				{
					// IdPointMes defaults to 0 and ratioCompteur to 1.0 when their elements are
					// absent.
					int IdPointMes=0;

					if (p.getChild("IdPointMes")!=null){
						IdPointMes=Integer.parseInt(p.getChild("IdPointMes").getValue());
					}
					double ratioC=1.0;
					
					Element el_ratioC=p.getChild("ratioCompteur");
					if (el_ratioC!=null){
						ratioC=Double.parseDouble(el_ratioC.getValue());
					}
					boolean ecouter=false;
					boolean afficherTpsReel=false;
					Element ecouterEl = p.getChild("ecouter");
					// An ecouter child element takes precedence, and the attribute is read only
					// when the child is missing; a non-boolean attribute leaves ecouter false.
					if (ecouterEl!=null)
					{
						ecouter=Boolean.parseBoolean(ecouterEl.getValue());
					}else {
						if (p.getAttribute("ecouter")!=null)
							try {
								ecouter=p.getAttribute("ecouter").getBooleanValue();
							
							} catch (DataConversionException ex){};
					}
				
					if (p.getAttribute("afficheTempsReel")!=null)
					{
						
						try {
							afficherTpsReel=p.getAttribute("afficheTempsReel").getBooleanValue();
						} catch (DataConversionException ex) {}
					}

					// The afficheTempsReel child is read after the attribute, so it overrides it
					// when both exist.
					if(	p.getChild("afficheTempsReel")!=null)
					{
						afficherTpsReel=Boolean.parseBoolean(p.getChild("afficheTempsReel").getTextTrim());
					}

					// The type attribute, trimmed, defaults to "other" and selects simulated
					// sensors when it starts with factice.
					String typeMesure = "other";
					if(p.getAttributeValue("type")!=null)
						typeMesure=p.getAttributeValue("type").trim();


					if (ecouter)
					{
						VxsImpulsionsFilaire t = null;
						// On lit les fichiers XML Zigbee dans le répertoire spécifié
                        if(p.getChild("fichiersZigbee")!=null){
                        	
                        	String path_in=pathLecteurImpulsion+File.separator+p.getChild("fichiersZigbee").getValue();
                        	TraitementFichiersXmlZigbee t_xml=new TraitementFichiersXmlZigbee(path_in);
                        	listeCarteAcquisition.add(t_xml);
                        } 
                        if(p.getChild("carteNI")!=null)
                        {
                        	if(p.getChild("carteNI").getChild("nomCanal")!=null)
                        	{
                        		String n=p.getChild("carteNI").getChild("nomCanal").getValue();
                        		// Demo mode only creates a MiseEnPlaceDemo for this point id; the
                        		// point itself is still built below.
                        		if( p.getChild("modeDemo")!=null && Boolean.parseBoolean(p.getChildText("modeDemo"))==true)
                        			new MiseEnPlaceDemo(IdPointMes);
                        		boolean modeDebug=false;
                        		if( p.getChild("modeDebug")!=null && Boolean.parseBoolean(p.getChildText("modeDebug"))==true)
                        			modeDebug=true;
                        		t = new PxsNi(IdPointMes,1,ratioC,n,afficherTpsReel);
                        		t.setModeDebug(modeDebug);
                        		// Version defaults to 1 when the carteNI element has no version
                        		// child.
                        		float version=1;
                        		if( p.getChild("carteNI").getChild("version")!=null)
	                        			version= Float.parseFloat(p.getChild("carteNI").getChildText("version"));
                        		addVxsToCarteAcquisitions((PxsNi)t,version);
                        	}
                        	
                        }
                        else if(p.getChild("zigbee")!=null)
                        {
                        	Element e_radio=p.getChild("zigbee");
							String port=e_radio.getChildText("port");
	                         
							String string_numModule = e_radio.getChildText("numeroModule");
							// The module number is read as hexadecimal, so "1A" gives 26.
							long numModule = Long.parseLong(string_numModule,16);
							t = new PxsRadioZigbee(IdPointMes,1,ratioC,numModule,afficherTpsReel);
							// Only one Zigbee card exists; it uses the port and output directory
							// of the first Zigbee point, and later points reuse it whatever port
							// they give.
							if(carteRadioZigbee==null)
								carteRadioZigbee=new CarteAcquisitionZigbee(port,pathLecteurImpulsion+File.separator+"xmlZigbee_out"+File.separator);

							carteRadioZigbee.add(t);
                        } 
						else if(p.getChild("radio")!=null)
						{
							Element e_radio=p.getChild("radio");
							String port=e_radio.getChildText("port");
                         
							// Unlike Zigbee, the radio module number is read as decimal.
							int numModule=Integer.parseInt(e_radio.getChildText("numeroModule"));
							t = new PxsRadio(IdPointMes,1,ratioC,numModule,afficherTpsReel);
							if (e_radio.getChild("factice")!=null)
							{
								// A true factice value replaces carteRadio with a simulated card
								// driven by the idpm attribute, so each such point discards any
								// radio card built before it.
								if (Boolean.parseBoolean(e_radio.getChildText("factice")))
								{
									try {
										int idpmSimule = e_radio.getChild("factice").getAttribute("idpm").getIntValue();
										carteRadio = new CarteAcquisitionRadioFactice(idpmSimule);
									} catch (DataConversionException ex) {}
								}
								else if (carteRadio==null)					
									System.out.println("Attention, ce cas 1 n'est plus supporté.");
				            }
							else
								if (carteRadio==null)
								{
									// On regarde si la carte Radio n'a pas été affectée
						            Set<CommPortIdentifier>h=AbstractCarteAcquisitionCOM.getAvailableSerialPorts();
					            	CommPortIdentifier c=null;
						            for(CommPortIdentifier i:h)						      		
					            	{
					            		if (i.getName().contains(port)){
					            			c=i;
					            		}
					            	}
					            	if (c!=null)
									{
										System.out.println("Attention, ce cas 2 n'est plus supporté.");
									}
										
								}
							
							// The point joins a radio card only when one exists; it still receives
							// its window size and display flag below.
							if (carteRadio!=null)
								carteRadio.add(t);

						}
						else if (p.getChild("nomCanal")!=null)
                        {
                        	String n=p.getChild("nomCanal").getValue();
                        	// Channel names starting with Dev go to the NI card for their device.
                        	// Any other name creates a new audio card, so carteAudio keeps only
                        	// the last such point.
                        	if (n.startsWith("Dev"))
                        	{// Carte d'acquisition
                        		if (( p.getChild("modeDemo")!=null )  && ( Boolean.parseBoolean(p.getChildText("modeDemo"))==true ))
	                        		new MiseEnPlaceDemo(IdPointMes);
                        			
                        		t = new PxsNi(IdPointMes,1,ratioC,n,afficherTpsReel);
                        		float version=1;
                        		if( p.getChild("version")!=null)
	                        			version= Float.parseFloat(p.getChildText("version"));
                        		boolean modeDebug=false;
                        		if (p.getChild("modeDebug")!=null && Boolean.parseBoolean(p.getChildText("modeDebug"))==true)
                        			modeDebug=true;
                        		t.setModeDebug(modeDebug);
                        		
                        		addVxsToCarteAcquisitions((PxsNi)t,version);
                        	}
                        	else
                        	{
                        		carteAudio = new CarteAcquisitionAudio();
                        		t = new VxsImpulsionsFilaire(IdPointMes,"P",1,ratioC,afficherTpsReel);

                        		carteAudio.add(t);
                        		
                        	}
                        		
                        }
						// Cas des capteurs simulés à partir d'un nombre aléatoire
						else if(typeMesure.startsWith("factice"))
						{
							// Simulated sensor defaults: interval 500, variation 1 and step 1,
							// each overridden by its child element when present.
							double intervale = 500;
                        	double variation = 1D;
                        	int palier = 1;
                        	
	                        		if( p.getChild("variation")!=null)
		                        	variation=Double.parseDouble(p.getChildText("variation"));
	                        		
	                        	if( p.getChild("intervale")!=null)
		                        	intervale=Double.parseDouble(p.getChildText("intervale"));
	                        	
	                        	if( p.getChild("palier")!=null)
		                        	palier=Integer.parseInt(p.getChildText("palier"));
	                        	
                        	// Simulated points use the channel name Dev1 and always share the card
                        	// at key 0.
                        	t = new PxsNi(IdPointMes,1,ratioC,"Dev1",afficherTpsReel);
                        	
                        	if (!carteAcquisitions.containsKey(0))
								carteAcquisitions.put(0,new CarteAcquisitionFactice(intervale,variation,palier));
							carteAcquisitions.get(0).add(t);
						}
						if(t!=null){
							// on passe la taille de la fenetre en Pxs de 1secondes
							t.setTailleFenetreP1s(60*tailleFenetre);
							if (afficherTpsReel)
								{
									addVxsAAfficher(t);
								}
						}
					}
				}
			}
			
			// In listeTxs, each entry must have nomCanal and IdPointMes, and only the ecouter
			// attribute, not a child element, enables the point.
			e=config.getChild("listeTxs");
			if (e!=null)
			{
				for (Element p:(List<Element>) e.getChildren())
				{

					String n = p.getChild("nomCanal").getValue();

					int IdPointMes=Integer.parseInt(p.getChild("IdPointMes").getValue());

					boolean afficherTpsReel=false;

					if (p.getAttribute("afficheTempsReel")!=null)
					{
						try {
							afficherTpsReel=p.getAttribute("afficheTempsReel").getBooleanValue();
						} catch (DataConversionException ex) {}
					}

					if(	p.getChild("afficheTempsReel")!=null)
					{
						afficherTpsReel=Boolean.parseBoolean(p.getChild("afficheTempsReel").getTextTrim());
					}

					if ( p.getAttribute("ecouter") !=null )
					{
						try {
							if ( p.getAttribute("ecouter").getBooleanValue()==true )
							{
								Txs t = new Txs(IdPointMes,1,n,afficherTpsReel);
								float version=1;
                        		if( p.getChild("version")!=null)
	                        			version= Float.parseFloat(p.getChildText("version"));
	                        	addVxsToCarteAcquisitions(t,version);
							}
						} catch (DataConversionException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			
                       //                      Lecture des entrées de Gaz
			e=config.getChild("listeGxs");
			// In listeGxs, IdPointMes and ratioCompteur are both required, and only entries that
			// listen and have a radio element produce a point.
			if (e!=null)
			{
				for (Element p:(List<Element>) e.getChildren())
				{

					
					int IdPointMes=Integer.parseInt(p.getChild("IdPointMes").getValue());
					double ratioC=Double.parseDouble(p.getChild("ratioCompteur").getValue());
					boolean ecouter=false;
					Element ecouterEl = p.getChild("ecouter");
					if (ecouterEl!=null)
					{
						ecouter=Boolean.parseBoolean(ecouterEl.getValue());
					}else {
						if (p.getAttribute("ecouter")!=null)
							try {
								ecouter=p.getAttribute("ecouter").getBooleanValue();
							} catch (DataConversionException ex){};
					}
					VxsImpulsionsRadio t = null;
					if (ecouter && (p.getChild("radio")!=null))
					{
						Element e_radio=p.getChild("radio");
						String port=e_radio.getChildText("port");
                         
						int numModule=Integer.parseInt(e_radio.getChildText("numeroModule"));
						
						boolean afficherTpsReel=false;

						if (p.getAttribute("afficheTempsReel")!=null)
						{
							try {
								afficherTpsReel=p.getAttribute("afficheTempsReel").getBooleanValue();
							} catch (DataConversionException ex) {}
						}

						if(	p.getChild("afficheTempsReel")!=null)
						{
							afficherTpsReel=Boolean.parseBoolean(p.getChild("afficheTempsReel").getTextTrim());
						}
						
						// Gas points use the decimal module number and, like radio points, join
						// carteRadio only when it exists.
						t = new GxsRadioRadiotech(IdPointMes,1,ratioC,numModule,afficherTpsReel);

						if (carteRadio==null)
				       {
							// On regarde si la carte Radio n'a pas été affectée
				            Set<CommPortIdentifier>h=AbstractCarteAcquisitionCOM.getAvailableSerialPorts();
			            	CommPortIdentifier c=null;
				            for(CommPortIdentifier i:h)
			            	{
			            		if (i.getName().contains(port)){
			            			c=i;
			            		}
			            	}
			            	if (c!=null)
							{
								System.out.println("Attention, ce cas 3 n'est plus supporté.");
							}
						}
						t.setTailleFenetreP1s(60*tailleFenetre);
						if (afficherTpsReel)
						{
							// Gas points are never added to the real-time display list, even when
							// flagged.
							System.out.println("Je ne gère pas l'affichage du gaz en temps reel");
						}
						if (carteRadio!=null)
							carteRadio.add(t);
	
					}
				}
			}
			

			// Device cards keep the list only when they have something to listen to.
			for (CarteAcquisition c : carteAcquisitions.values())
			{
				if (c.doitEcouterqqChose())
				{
					listeCarteAcquisition.add(c);
				}
			}
			// Fixed order of the remaining cards; unset ones are skipped, and each idle one is
			// printed.
			for (CarteAcquisition c : new CarteAcquisition[]{gestionnairePortUSB,carteRadio,carteFM200,carteAudio,carteRadioZigbee})
			{
				if (c!=null)
				{
					if (c.doitEcouterqqChose())
					{
						listeCarteAcquisition.add(c);
					}else System.out.println(c+" ne doit rien écouter ");
				}
				
			}
		}
		// Runs on every call, so info.xml is rewritten even when the cached list is returned.
		ecrireInfoTempsReel();
		return listeCarteAcquisition;
	}

	/**
	 * Groups the ids of active points by table name, LettreTable plus "1m", in ascending id order.
	 * Points with a module number above zero are also listed under trameRadio: a row (12, "X", 5)
	 * puts 12 under X1m and under trameRadio. Without a pointmes_radio row, getInt yields 0, so
	 * the point is not listed as radio.
	 */
	HashMap<String,List<Integer>> getIdPointMesParTypeData()
	{
		HashMap<String,List<Integer>>l=new HashMap<String,List<Integer>>();
		String sql="SELECT P.IdPointMes , LettreTable , numeroModule FROM pointmes P "+
				"LEFT JOIN pointmes_radio R ON ( P.IdPointMes = R.IdPointMes  ) , "+
				"tbltypedonnees T " +
				"WHERE T.IdTypeDonnee = P.IdTypeDonnee "+
				"AND P.Actif = 1 "+
				"ORDER BY IdPointMes ASC";
		Statement s = Db.getInstance(Db.TYPE_CONFIG).createStatement();
		try {
			ResultSet r=s.executeQuery(sql);
			while(r.next())
			{
				String nomTable=r.getString(2)+"1m";
				int numModule = r.getInt(3);
				if (!l.containsKey(nomTable))
					l.put(nomTable, new LinkedList<Integer>());
				l.get(nomTable).add(r.getInt(1));
				if (numModule >0){
					
					nomTable = "trameRadio";
					if (!l.containsKey(nomTable))
						l.put(nomTable, new LinkedList<Integer>());
					l.get(nomTable).add(r.getInt(1));
				}
			}
			// The statement is closed only after all rows have been read; a SQLException is
			// printed, and the groups built so far are returned.
			Db.getInstance(Db.TYPE_DATA).fermer(s);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		

		return l;
	}

	/**
	 * Needs getCartesAcquisitions to have built the list. Values are keyed by point id in
	 * ascending order, and when two cards report the same id, the card later in the list wins.
	 */
	TreeMap<Integer,DonneesFormatees> getVxs()
	{
		TreeMap<Integer,DonneesFormatees>v=new TreeMap<Integer,DonneesFormatees>();

		for (CarteAcquisition c:listeCarteAcquisition)
		{
			for (DonneesFormatees d:c.getVxs())
				v.put(d.getIdPointMes(),d);
		}
		return v;
	}

	
	/**
	 * Returns the text of the named top-level element, or an empty string, logged at info level,
	 * when the element or the root is missing.
	 */
	String getValue(String nomChamp)
	{
		String s="";
		try
		{
			s=config.getChild(nomChamp).getValue();
		}catch(java.lang.NullPointerException ex )
		{
			
			Logger.getLogger("org.torlavel").info("Le champs \""+nomChamp+"\" n'existe pas dans le fichier de config.");
		}
		return s;
	}
	
	/**
	 * @return the PxsAafficher
	 */
	public LinkedList<VxsImpulsionsFilaire> getPxsAAfficher() {
		// Returns the live list, not a copy, so changes made by callers affect what
		// ecrireInfoTempsReel writes.
		return PxsAafficher;
	}

	/**
	 * @param pxsAAfficher the Vxs to add to PxsAafficher
	 */
	public void addVxsAAfficher(VxsImpulsionsFilaire pxsAAfficher) {
		PxsAafficher.add(pxsAAfficher);
	}
	
	public boolean isAfficherLesInfos(){
		// True only when the field's text equals true ignoring case; an absent field gives false.
		return getValue("afficherInfo").equalsIgnoreCase("true");
	}

	public boolean isAfficherLesAntennesInconnues(){
		// Same rule as isAfficherLesInfos, applied to the afficherAntennesInconnues field.
		return getValue("afficherAntennesInconnues").equalsIgnoreCase("true");
	}
	
	
}
