/*
 * Replays stored radio frames from a MySQL database instead of listening to a serial port. run
 * opens a connection using the credentials and database name from the configuration. It takes the
 * first registered Vxs as a PxsRadio, registers it again under its point id and starts its thread.
 * It then deletes that point's P1m, P1s and P10m rows. Finally it reads historique_trameRadio for
 * idpmSimule in time order and feeds each row to the point as a frame.
 */
package org.torlavel.lecteurImpulsions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class CarteAcquisitionRadioFactice extends CarteAcquisitionRadio {

	int idpmSimule = 2601;
	SimpleDateFormat mySdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
	
	public CarteAcquisitionRadioFactice(int idpmSimule) {
		// The parent receives no list, so a PxsRadio must be added before run, or firstEntry
		// fails.
		super(null, null);
		this.idpmSimule = idpmSimule;

	}

	/**
	 * Only starts the Vxs threads; the replay itself happens in run.
	 */
	@Override
	public void demarrerEcoute() {
		for (Vxs v : getVxs()) {
			new Thread(v).start();
		}
	}

	@Override
	public void run() {
		Connection c = null;
		running = true;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			Properties props = new Properties();
			props.setProperty("user", GestionnaireConfig.getInstance().getValue("loginBD"));
			props.setProperty("password", GestionnaireConfig.getInstance().getValue("passwordBD"));
			props.setProperty("autoReconnect", "true");
			c = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + GestionnaireConfig.getInstance().getValue("nomBD"), props);

			Statement s = c.createStatement();
			ResultSet resultat = null;

			PxsRadio p = (PxsRadio) listeVxs.firstEntry().getValue();
			p.debug_resetTrame();
			listeVxs.put(p.getIdPointMes() + "", p);

			new Thread(p).start();

			// Clearing earlier aggregates for the point means the replay is the only data in these
			// tables.
			s.executeUpdate("DELETE FROM P1m where IdPointMes = " + p.getIdPointMes());
			s.executeUpdate("DELETE FROM P1s where IdPointMes = " + p.getIdPointMes());
			s.executeUpdate("DELETE FROM P10m where IdPointMes = " + p.getIdPointMes());
			resultat = s
					.executeQuery("SELECT * FROM historique_trameRadio WHERE IdPointMes = " + idpmSimule + " Order by DateTime , millisecond ");
			long debutLecture = new Date().getTime();
			// The replay stops early once running is cleared.
			while (resultat.next() && running) {
				// DateTime is parsed to the second, and the separate millisecond column is added
				// next.
				Date d = mySdf.parse(resultat.getString("DateTime"));
				ArrayList<Integer> l = new ArrayList<Integer>(11);
				//Je stocke juste la miliseconde à part et je l'ajoute directement 
				//Ainsi je peux tester des valeurs egales pour les ms par exemple 
				d = new Date(d.getTime() + resultat.getInt("millisecond"));
				// JDBC columns are 1-based, so columns 4 to 14 give the 11 frame bytes in order.
				for (int i = 4; i < 15; i++) {
					l.add(resultat.getInt(i));
				}
				TrameRadioRT t = new TrameRadioRT(d, l);
				p.addTrame(t);
			}
			System.out.println("J'ai finis de lire les trames en " + (new Date().getTime() - debutLecture) + " ms !");

			s.close();

		} catch (ClassNotFoundException e) {
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (ParseException ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close(); // ferme aussi le statement
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
