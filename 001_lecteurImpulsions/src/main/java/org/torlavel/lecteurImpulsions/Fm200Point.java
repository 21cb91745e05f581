package org.torlavel.lecteurImpulsions;

import java.util.Date;

/**
 * Point duplicating output of FM200
 *
 */
public class Fm200Point extends ImpulseSeries implements ReadingSink {
	/**
	 * Both values are in milliseconds. lastStamp 0 means no reading yet, and clockOffset maps
	 * device values onto wall-clock time.
	 */
	long lastStamp = 0,clockOffset = 0;
	
	public Fm200Point(int id, int number, double forcedFactor, boolean save) {
		super(id, "P", number, forcedFactor, save);
	}
		

	/**
	 * Allow storing a counter value at given moment.
	 * @param time timestamp of reading
	 * @param newTickValue counter value received at this moment
	 */	
	public void recordTickValue(Date time, long newTickValue) {	
		// resynchronise the clock offset when it drifts by more than a minute
		if (Math.abs(time.getTime() - (newTickValue + clockOffset)) > 60000) {
			clockOffset = time.getTime() - newTickValue;
		}
		// The first reading only starts the period; no tick is queued for it.
		if (lastStamp == 0) {
			lastStamp = newTickValue + clockOffset;
			resetPeriod(lastStamp);
		} else {
			// The gap between consecutive mapped readings: 1000 then 1250 with an unchanged offset
			// gives 250 ms.
			double diff = newTickValue + clockOffset - lastStamp;
			queueTick(diff);
			lastStamp = newTickValue + clockOffset;
		}
	}


	public String getLabel() {
		return "FM200 au fil de l'eau ";
	}


	@Override
	public void addReading(Date receivedAt, String value) {
		// A non-numeric value makes parseLong throw NumberFormatException.
		recordTickValue(receivedAt, Long.parseLong(value));
	}
}
