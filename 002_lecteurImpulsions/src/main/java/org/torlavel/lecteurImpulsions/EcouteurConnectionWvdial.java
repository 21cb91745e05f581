/*
 * Reads the output of a wvdial process line by line and turns known messages into a connection
 * state held in etat, which callers poll through getEtat and the is... methods. Every line is
 * appended to log and printed when debugging. The signal level from +CSQ lines and the pppd pid
 * are kept. When pppd reports its traffic after an established connection, a row with the sent and
 * received counts, the running time and the signal is queued for the data database. When the
 * stream ends or fails, the state becomes PROCESS_TERMINE and the thread stops.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EcouteurConnectionWvdial extends Thread {

	InputStream is;
	
	boolean running = true;

	/**
	 * Starts at ATTENTE_CONNEXION and is compared against the public constants above.
	 */
	private int etat = 0;
	
	public static int ATTENTE_CONNEXION = 0;
	public static int CONNEXION_DEMANDEE = 1;
	public static int CONNEXION_EN_COURS = 2;
	public static int CONNEXION_ETABLIE = 3;
	public static int CONNEXION_FERMEE = 4;
	public static int MODEM_MUET =5;
	public static int MODEM_ABSENT =6;
	public static int MODEM_NON_INITIALISE =7;
	public static int MODEM_OCCUPE =8;
	public static int ERREUR_NO_CARRIER =9;
	public static int PROCESS_TERMINE=10;
	public static int ERREUR_CONFIG=11;
	
	private int pppd_pid = -1;
	
	/**
	 * Stays -1 until a +CSQ line reports a positive level.
	 */
	private int niveau_signal = -1;

	protected boolean mode_debug = true;
	
	/**
	 * Construction time in ms; the logged running time is measured from here.
	 */
	private long timeDeb = System.currentTimeMillis();
	
	protected StringBuilder log = new StringBuilder();
	
	public EcouteurConnectionWvdial(InputStream is, boolean mode_debug) {

		this.is = is;
		this.mode_debug = mode_debug;
		
	}
	
	public boolean isAttenteConnexion(){
	
	    // The three states before an established link count as waiting; isConnectionFermeeOuPblm
	    // covers every state except these and CONNEXION_ETABLIE.
	    return etat==ATTENTE_CONNEXION || etat ==CONNEXION_DEMANDEE   || etat == CONNEXION_EN_COURS ;
	
	}
	
	/**
	 * Checked only after the next line is read, so a stop waits until wvdial prints something or
	 * closes its output.
	 */
	void arreter() {
		
		running = false;
		
	}

	boolean isConnexionEtablie(){
		
		return etat==CONNEXION_ETABLIE;

	}
	boolean isConnectionFermeeOuPblm(){
		
		return !isAttenteConnexion() && !isConnexionEtablie();

	}
	
	public int getEtat() {
		return etat;
	}
	
	public int getPppd_pid() {
		
		return pppd_pid;
	
	}
	
    void debug(String message) {
        
    	if(mode_debug) {
           
    		 try {
    			 // Autoflushing UTF-8 stream; if UTF-8 is unsupported, the message goes to
    			 // System.out as is.
    			 PrintStream out = new PrintStream(System.out,true,"UTF-8");
                 out.println(Db.formatDate(System.currentTimeMillis())+" : "+ message );
                 
    			} catch (UnsupportedEncodingException ex) {
				 PrintStream out = System.out;
                 out.println(Db.formatDate(System.currentTimeMillis())+" : "+ message );
			}

    	}
    }

	String getLogComplet() {
	
		return log.toString();
	
	}
	
    @Override
	public void run() {

        while(running) {

		try {
				
		    // Built inside the outer loop, but that loop runs once, since running is cleared at
		    // its end.
		    InputStreamReader isr = new InputStreamReader(is);
		
	            BufferedReader br = new BufferedReader(isr);
	            
	            String line=null;
	            
	            while ( (line = br.readLine()) != null && running){
	
	            	
	            	line = line.trim();
	            	
	            	// Lines are appended with no separator, so getLogComplet returns them run
	            	// together.
	            	log.append(line);
	                
	            	debug(line);
	
	            	// Each check below runs on every line, so if a line matched several, the last
	            	// assignment to etat wins.
	            	if(line.contains("+CSQ:")) {
	
	            		// Assumes the line begins with +CSQ: and ends in three characters: "+CSQ:
	            		// 17,99" gives substring(5, 8) = " 17", hence 17. A level of 0 keeps the
	            		// previous value.
	            		int s = Integer.parseInt(line.substring(5, line.length()-3).trim());
	            		
	            		if(s>0) {
	            		
	            			niveau_signal = s;
	
	            		}
	            		
	            	}
	
	            	// erreur no carrier
	            	if(line.contains("No Carrier!  Trying again.")) {
	            		
	            		etat = ERREUR_NO_CARRIER;
	            		
	            		debug("Err : erreur no carrier ... oh putain.");
	
	            	}
	            	//Bad init string
	            	if(line.contains("Bad init string")) {
	            		
	            		etat = MODEM_NON_INITIALISE;
	            		
	            		debug("Err : Modem non initialisé.");
	
	            	}
	            	
	            	//Cannot open /dev/gsmmodem: Device or resource busy
	            	if(line.contains("Device or resource busy")) {
	            		
	            		etat = MODEM_OCCUPE;
	            		
	            		debug("Err : Modem occupé.");
	                  		
	            	} else if(line.contains("Cannot open /dev/gsmmodem")) {
	            	
	            		etat = MODEM_ABSENT;
	            		
	            		debug("Err : Modem non branché.");
	
	            	}
	
	            	if(line.contains("Carrier detected.  Waiting for prompt.")) {
	
	            		etat = CONNEXION_DEMANDEE;
	
	            		debug("Info : connexion initiée.");
	
	            	}
	
	            	if(line.contains("Pid of pppd:")) {
	
	            		// The pid is the text after the last colon, e.g. "Pid of pppd: 1234" gives
	            		// 1234.
	            		String[] t = line.split(":");
	
	
	            		if(t.length>1) {
	
	            			pppd_pid = Integer.parseInt(t[t.length-1].trim());
	
	            		}
	
	            		debug("Info : connexion en cours.");
	
	            		etat = CONNEXION_EN_COURS;
	
	            	}
	
	
	
	            	if(line.contains("Timed out while dialing.  Trying again.")) {
	
	            		etat = MODEM_MUET;
	
	            		debug("Err : modem muet.");
	
	            	}
	
	 	                	            		
	            	// DNS counts only once the pid was seen, so the state passes through
	            	// CONNEXION_EN_COURS before CONNEXION_ETABLIE.
	            	if(line.contains("DNS") && etat == CONNEXION_EN_COURS){
	
	            		debug("Info : pppd lancé, connexion établie.");
	
	            		etat = CONNEXION_ETABLIE;
	            	
	            	}
	
	            	/** 
	            	* Regex : pppd: Sent (\d+) [A-Za-z,\s]+ (\d+)
	            	*/
	            	
	
	            	if(line.contains("pppd: Sent") && etat == CONNEXION_ETABLIE) {
	
	            		etat=CONNEXION_FERMEE;
	            		
	            		
	            		debug("Info : fermerture de pppd.");
	            		
		 	         		 // For example, "pppd: Sent 1520 bytes, received 3480 bytes." matches
		 	         		 // with groups 1520 and 3480.
		 	         		 String regex = "pppd: Sent (\\d+) [A-Za-z,\\s]+ (\\d+)";
		 	         		 
	            		Pattern myPattern = Pattern.compile(regex);
	    	
	            		Matcher m = myPattern.matcher(line);
	            	
	            		while(m.find()) {
	            		
	            			int nbRes = m.groupCount();
	            			
	            			if (nbRes >= 2) {
	            			
	            				// Queued rather than run now. The values are Sent, Received,
	            				// milliseconds since construction and the last signal level.
	            				Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
	            					"INSERT INTO " + Db.TABLE_LOG_GPRS +
	            					"(DateTime,Sent,Received,Runing_time,`Signal`) values ( '" + Db.formatDate(System.currentTimeMillis())+"' , " + m.group(1)+" , " + m.group(2) + "," + (System.currentTimeMillis()-timeDeb) + "," + niveau_signal + ")"
	                                                				 );
	            			
	            			}
	            		}
	            	}

	            	if(line.contains("Connection terminated")) {
	
	            		etat = CONNEXION_FERMEE;
	            		
	            		debug("Info : connexion fermée.");
	            		
	            	}
	
	            	if(line.contains("(exit code = 16)")) {
	
	            		etat = ERREUR_CONFIG;
	            		
	            		debug("Info : connexion mal configurée dans wvdia.conf ?");
	           	
	            	}
	                
	            }
	
			} catch (IOException e) {
	
			}
				
			
			// Reached after end of stream, an IOException or arreter, and overrides whatever state
			// the last line set.
			etat = PROCESS_TERMINE;
			running = false; // la sortie de wvdial est finie : plus rien à lire

		
        }

	}

}
