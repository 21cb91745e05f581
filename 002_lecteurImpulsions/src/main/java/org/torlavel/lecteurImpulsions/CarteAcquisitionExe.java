package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ecouteur des informations provenant de la carte d'acquisition
 */
public class CarteAcquisitionExe extends CarteAcquisition {

	ArrayList<PxsNi> listePxs;
	ArrayList<Txs> listeTxs;
	TreeMap<Integer, Long> lastTops = new TreeMap<Integer, Long>();
	Boolean continuerEcoute = true;
	private String pathExe;
	static final SimpleDateFormat sdf = new SimpleDateFormat("d MMM y HH:mm:ss:SSS", Locale.FRENCH);
	long nombreLecture;
	private int numDevice;
	private boolean vxsDemarres = false;

	public CarteAcquisitionExe(String pathLecteurImpulsion, float version, int numDevice) {
		// The executable is bin/carteacquisitionexe under pathLecteurImpulsion, so the base path
		// must end with a separator.
		pathExe = pathLecteurImpulsion + "bin/carteacquisitionexe";
		// Above 3, the version goes into the name as a float, e.g. version 4 gives
		// "carteacquisitionexeV4.0".
		if (version > 3) {
			pathExe = pathLecteurImpulsion + "bin/carteacquisitionexe" + "V" + version;
		}

		listePxs = new ArrayList<PxsNi>();
		listeTxs = new ArrayList<Txs>();
		this.numDevice = numDevice;
	}

	@Override
	public void run() {
		afficheDebug("Je rentre dans le run!");
		// running is true only while demarrerEcoute is executing, including its restarts.
		running = true;
		demarrerEcoute();
		running = false;
	}

	@Override
	public void arreterEcoute() {
		super.arreterEcoute();
		// The read loop checks this flag only after readLine returns a line. Clearing it also
		// prevents the restart at the end of demarrerEcoute.
		continuerEcoute = false;
	}

	@Override
	public boolean doitEcouterqqChose() {
		return (listePxs.size() > 0 || listeTxs.size() > 0);
	}

	@Override
	public String getNom() {
		return "CarteAcquisition NI";
	}

	/**
	 * On lance l'execution de la commande "carteacquisitionexe".
	 */

	public void demarrerEcoute() {


		boolean continuerBoucle = true;
		nombreLecture = 0;
		Process child = null;
		BufferedWriter bw = null;

		if (doitEcouterqqChose()) {
        //On demarre le exe avec les parametres :
        //nombre de pxs et les entrees qui vont avec
        //nombre de Txs et les entrees qui vont avec
			String commandAdd = " " + listePxs.size();

			// Arguments in order: Pxs count, Pxs channels, Txs count, Txs channels. Two PxsNi on
			// ai0 and ai1 of device 1 with no Txs give " 2 Dev1/ai0:1 0 """.
			commandAdd += " " + getStringEntreesPxs();
			commandAdd += " " + listeTxs.size();
			commandAdd += " " + getStringEntreesTxs();



			String command = pathExe + commandAdd;

			afficheDebug("On execute la commande " + command);

			try {

					// exec(String) splits the command on whitespace, so the path and channel names
					// must contain no spaces.
					child = Runtime.getRuntime().exec(command);
	
			} catch (IOException ek) {
				Logger.getLogger("org.torlavel").info("Erreur lors de l'exection de la commande" + command + "  " + ek.getMessage());
				return;
			}


			try {
				String s = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(child.getInputStream()));
				bw = new BufferedWriter(new OutputStreamWriter(child.getOutputStream()));

				// au redémarrage après une erreur de la carte, les points tournent déjà
				if (!vxsDemarres) for(Vxs v : getVxs()){
					new Thread(v).start();
				}
				vxsDemarres = true;

				// Ends when the process closes its output, when a line asks for a restart, or when
				// arreterEcoute was called.
				while ((s = br.readLine()) != null && continuerBoucle && continuerEcoute) {
					if (s.contentEquals("#")) {
						//On emet un caractère pour se syncroniser
						if (continuerBoucle)
							bw.write('c');
						else
							bw.write('a');

						bw.newLine();
						bw.flush();
					} else {
						continuerBoucle = traiteRetourCarteAcquisition(s);
					}
				}
				afficheDebug("Je sors j'ecris a");
				//Pour etre sure que la carte a recu le 'a'
				bw.write('a');
				bw.newLine();
				bw.write('a');
				bw.newLine();
				bw.write('a');
				bw.newLine();
				bw.flush();

				// Closing the three pipes before the recursive restart frees them before the next
				// process is launched.
				if (child!=null){
					close(child.getErrorStream());
					close(child.getInputStream());
					close(child.getOutputStream());
				}

				// Restarts with a new process by calling itself, so each restart nests one call
				// deeper.
				if (continuerEcoute)
					demarrerEcoute();
			} catch (IOException e) {
				// An I/O error ends listening without a restart. The points are still stopped
				// below.
				Logger.getLogger("org.torlavel").log(Level.WARNING, "Erreur lors de l'ecoute", e);
			}

		} else {
			System.err.println("Aucune entr\u00e9e n'est configur\u00e9e");
		}

		// Reached on every path except a failed launch, and once per nested restart.
		for(Vxs v : getVxs())
			v.arreter();
		
	}

	/**
	 * 
	 * @param c
	 *            objet Closeable (stream qui doit etre fermé)
	 */
	private static void close(Closeable c) {

		// Null is ignored, and a close failure is only logged so the remaining streams still get
		// closed.
		if (c != null ) {
			try {
				c.close();
			} catch (IOException e) {
				Logger.getLogger("org.torlavel").log(Level.WARNING, "Erreur lors de la fermeture", e);
			}
		}
	}

	String getStringEntreesPxs() {
		String entreeLongue = "";

		Vector<Integer> v = new Vector<Integer>();
		for (VxsImpulsionsFilaire p : listePxs) {
			// Only exact PxsNi instances count, not subclasses.
			if (p.getClass().equals(PxsNi.class)) {
				String s = ((PxsNi) p).getNomCanal();
				// The channel number is the last character of the name, so only channels 0 to 9
				// fit. A non-digit throws NumberFormatException.
				v.add(Integer.parseInt(s.substring(s.length() - 1)));
			}

		}
		int debutPlage = -1;
		int finPlage = -1;

		// Regroupement des voies consecutives en plages "aiX:Y"
		for (Integer i : v) {
			if (debutPlage == -1) {
				debutPlage = finPlage = i;
			} else if (i == finPlage + 1) {
				finPlage = i;
			} else {
				if (debutPlage != finPlage) {
					entreeLongue += "Dev"+numDevice+"/ai" + debutPlage + ":" + finPlage + ",";
					debutPlage = finPlage = i;
				} else {
					entreeLongue += "Dev"+numDevice+"/ai" + debutPlage + ",";
					debutPlage = finPlage = i;
				}
			}
		}

		if (debutPlage != -1) {
			if (debutPlage != finPlage)
				entreeLongue += "Dev"+numDevice+"/ai" + debutPlage + ":" + finPlage + ",";
			else
				entreeLongue += "Dev"+numDevice+"/ai" + debutPlage + ",";

		}
		// An empty list is sent as "" so the argument positions stay fixed.
		if (entreeLongue.isEmpty())
			return "\"\"";
		return entreeLongue.substring(0, entreeLongue.length() - 1);
	}

	@Override
	public void add(Vxs p) {
		if (p.getClass().equals(PxsNi.class)){
			if(((PxsNi) p).getNumDevice()==numDevice){
				// addTop uses the card's index as a position in this list. Sorting keeps that
				// order equal to the channel order on the command line.
				listePxs.add((PxsNi) p);
				Collections.sort(listePxs);
			}
			else
			{
				System.err.println("Attention ! Moi, dev"+numDevice+", je ne mange pas de ce pain la "+((PxsNi) p).getNomCanal());
			}
		}
	}

	@Override
	public void add(Txs p) {
		if (p.getClass().equals(Txs.class))
			listeTxs.add(p);
	}

	/**
	 * String contenant les noms des voies de temperature du device pour
	 * l'execution de la commande
	 * 
	 * @return ex:"Dev1/temp0,Dev1/temp1" ou "\"\"" si aucune voie
	 */
	String getStringEntreesTxs() {
		String entreeLongue = "";

		int i=0;
		for( Txs p : listeTxs){
			if (p.getNomCanal().startsWith("Dev"+numDevice)){
				i++;
				entreeLongue += p.getNomCanal() + ",";
			}
		}

		if(i>0)
			entreeLongue = entreeLongue.substring(0, entreeLongue.length() - 1);
		else
			entreeLongue = "\"\"";
		return entreeLongue;
	}

	@Override
	ArrayList<Vxs> getVxs() {
		// Builds a new list on each call, with Pxs first and then Txs.
		ArrayList<Vxs> vxsList = new ArrayList<Vxs>();
		for (Vxs vxs : listePxs)
			vxsList.add(vxs);
		for (Vxs vxs : listeTxs)
			vxsList.add(vxs);
		return vxsList;
	}

	public void addTop(int numEnregistrement, long thisTop) {
		// The first top of an index only sets the start. Each later top adds the gap, e.g. 1000
		// then 1250 adds 250. lastTops is never cleared, so after a restart the gap is counted
		// from the last top before it.
		if (lastTops.containsKey(numEnregistrement)) {
			long lasttop = lastTops.get(numEnregistrement);
			listePxs.get(numEnregistrement).ajouteIntervale(thisTop - lasttop);
			afficheDebug("Duree : " + (thisTop - lasttop));
		} else {
			listePxs.get(numEnregistrement).setDebut(thisTop);
		}

		lastTops.put(numEnregistrement, thisTop);
	}

	/**
	 * Traitement de la chaine retournée par la carte d'acquisition
	 * 
	 * @param line
	 *            chaine retournée
	 * @return continuer
	 */
	boolean traiteRetourCarteAcquisition(String line) {

		// Empty lines are skipped. Returning false ends the read loop and relaunches the process.
		if (line.length() == 0)
			return true;
		else {
			// The index is the single character at position 1. The last three characters are not
			// part of the timestamp.
			if (line.charAt(0) == 'i' && line.charAt(2) == '=') {
				// C'est une impulsion
				int index = Integer.parseInt(line.charAt(1) + "");
				long time = Long.parseLong(line.substring(3, line.length() - 3)); // Timestamp cree par le exe
				afficheDebug("Index : " + index + " Impulsion le " + sdf.format(new Date(time)));
				addTop(index, time);

			} else if (line.charAt(0) == 't' && line.charAt(2) == '=') {
				// Et dans l'autre cas c'est de la temperature
				int index = Integer.parseInt(line.charAt(1) + "");
				float V = Float.parseFloat(line.substring(3));// En Volt

				// Conversion tension -> temperature par la loi beta d'une
				// thermistance (B = 3977), 0.003298697014679202 = 1 / 303.15
				double T = 1 / (Math.log(0.51 * (5.0f / V - 1.0f)) / 3977 + 0.003298697014679202) - 273.15;

				// Temperatures are stamped with the reception time, not a card time.
				listeTxs.get(index).ajouterT1s(new Date().getTime(), (float) T);

			} else if (line.charAt(0) == 'e' && line.charAt(2) == '=') {
				// A card error returns false, which relaunches the executable.
				Logger.getLogger("org.torlavel").info("Red\u00e9marrage pour cause d'erreur venant de la carte : " + line);
				return false;
			} else if (line.charAt(0) == 'v' || (line.charAt(0) == 'p' && line.charAt(2) == '=')) {
				// Rien a faire pour ces lignes
			} else
			{
				Logger.getLogger("org.torlavel").info(line);
				//TODO : C'est vraiment pas beau, il faudrait retirer ce cas particulier
				if (line.contains("Reduce the sample rate")){
					//Probleme de debordement du buffer, on continue quand meme
					Logger.getLogger("org.torlavel").info("J'ai reconnu l'erreur overflow mais je continue quand m\u00eame !");
					return true;//continuer = true
				} else {
					return false;
				}
			}
			return true;
		}
	}

	void afficheDebug(String s) {
		if (modeDebug)
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + " " + s);
	}
}
