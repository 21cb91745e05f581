package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Provide values for demonstration purpose when no device is present.
 */
public class DemoSimulator {

	/**
	 * Set expected values in database, injecting into current days a daily energy profile.
	 * @param idPm the database identifier of the simulated measurement
	 */
	public DemoSimulator(int idPm) {
		System.out.println("Je suis en mode démo pour l' idPm " + idPm + ". Je remets des données prédéfinies.");

		Calendar c = Calendar.getInstance();
		// On Monday the copy goes back three days instead of one, so the earlier profile lands on
		// the Friday.
		String dayCount = "1";
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			dayCount = "3";
		}

		DatabaseManager.getInstance(DatabaseManager.dataKey).
				enqueue("REPLACE INTO p1m " +
				"SELECT " + idPm + " as IdPointMes, " +
				"concat( date_format( DATE_SUB(NOW(), INTERVAL " + dayCount + " DAY),'%Y-%m-%d ' ) , date_format( DateTime , '%H:%i:%s' ) ) as DateTime , P" +
				" FROM courbeDemo");
		// Today's copy stops at the current time. The HHmm strings are zero-padded, so the text
		// comparison orders them like times: at 09:05 only rows before '0905' are copied.
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
		DatabaseManager.getInstance(DatabaseManager.dataKey).
				enqueue("REPLACE INTO p1m " +
				"SELECT " + idPm + " as IdPointMes, " +
				"concat( date_format( now(),'%Y-%m-%d ' ) , date_format( DateTime , '%H:%i:%s' ) ) as DateTime , P" +
				" FROM courbeDemo" +
				" WHERE date_format( DateTime , '%H%i' ) < '" + hhmm.format(c.getTime()) + "'");

		// The first 15 characters of 'YYYY-MM-DD HH:MM:SS' end on the tens digit of the minute.
		// Appending '0:00' therefore groups rows into 10-minute buckets, averaged over the last
		// four days only.
		DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue("REPLACE INTO p10m SELECT IdPointMes , " +
				"concat( SUBSTRING(DateTime,1,15) , '0:00' ) , round(AVG(P)) from p1m where IdPointMes = " + idPm +
				" AND DateTime > DATE_SUB(NOW(), INTERVAL 4 DAY)" +
				"group by SUBSTRING(DateTime,1,15)");
	}
}
