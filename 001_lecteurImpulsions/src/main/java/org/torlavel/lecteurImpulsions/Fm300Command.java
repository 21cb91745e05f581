/*
 * Turns an FM300 byte stream into a running expected time, which is handed to an Fm200Point as its
 * counter value. A read that starts with bytes 0x02 0x0A yields a value. Until the sync pattern
 * has been seen, that value comes from sumAfterZeroPairs; afterwards it is the third byte. Each
 * positive value advances expectedTime by value times tickPeriod, and the result is nudged by 1 ms
 * toward the wall clock.
 */
package org.torlavel.lecteurImpulsions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Class handling FM300 data stream.
 */
public class Fm300Command extends ReaderHandler {
	Fm200Point point;

	/**
	 * On the System.currentTimeMillis scale; it stays -1 until the first positive value seeds it.
	 */
	double expectedTime;
	boolean waitingHeader = true;
	double tickPeriod= 15.625;
	
	/**
	 * Build object with corresponding point.
	 * @param p the point receiving the tick values
	 */
	public Fm300Command(Fm200Point p) {
		point = p;
		expectedTime = -1;
		debug = false;
	}
	
	public void setTickPeriod(double tickPeriod) {
		this.tickPeriod = tickPeriod;
	}
	
	boolean hasSyncPattern(byte[] bytes, int n) {
		boolean found = false;
		byte[] syncPattern = { (byte) 0xfe, (byte) 0xfd, (byte) 0xfe};
		for (int i = 0; i < n-2; i++) {
			if((bytes[i] == syncPattern[0]) && (bytes[i+1] == syncPattern[1] ) && (bytes[i+2]== syncPattern[2])) found = true;
		}	
		return found;
	}
	
	/**
	 * Sums each nonzero byte that follows exactly two zero bytes: 0,0,5,0,0,0,7 gives 5, since 7
	 * follows three zeros.
	 */
	private int sumAfterZeroPairs(byte[] bytes, int n) {
		byte zeros = 0;
		int value = 0;
		for (int i = 0; i < n; i++) {
			byte b = bytes[i];
			if ((b & 0xff) == 0) {
				zeros++;
			} else {
				if (zeros == 2) {
					value+= b & 0xff;
				}
				zeros =0;
			}
		}
		return value;
	}
	
	@Override
	public void process(org.torlavel.lecteurImpulsions.SerialConnection bundle) {
		try {
			InputStream is = bundle.getInputStream();
			byte[] reponse = new byte[255];
			
			while (is.available() > 0) {
				int b = is.read(reponse);
				int value = -1;
				
				if (debug) {
					StringBuilder logLine = new StringBuilder("Manip FM300, j'ai reçu : ");
					for (int i = 0; i < b; i++) {
						logLine.append(reponse[i] & 0xff).append(",");
					}
					logDebug(logLine.substring(0, logLine.length()-1));
				}
				if (b > 2) {
					if (reponse[0] == 0x02 && reponse[1] == 0x0A) {
						if (waitingHeader) {
							value = sumAfterZeroPairs(reponse, b); 
						} else {
							value = reponse[2] & 0xff;
						}
					} 
					// Checked after decoding, so the read that carries the sync pattern is still
					// decoded in header mode.
					if (waitingHeader && hasSyncPattern(reponse, b)) {
						waitingHeader = false;
					}
				}
				
				// value = 251 be carefull of this period
				if (value > 0) {
					// if we are starting, set expected time a little bit in the past
					if (expectedTime < 0) {
						// Seeded one value back so that the addition below lands near now: value
						// 64 at 15.625 starts 1000 ms earlier.
						expectedTime = System.currentTimeMillis() - value * tickPeriod;
					}
					// 251 advances the time by 250 periods and records no tick.
					if (value == 251) {
						expectedTime+= 250 * tickPeriod;
					} else {
						expectedTime+= value * tickPeriod;
						logDebug("Diff interval : " + (System.currentTimeMillis() - expectedTime));
						// correction of expected time if oscillation between values
						if (System.currentTimeMillis() - expectedTime >100) {
							expectedTime+= 1;
						} else if (System.currentTimeMillis() - expectedTime <-500) {
							expectedTime-= 1;
						}	
						point.recordTickValue(new Date(), Math.round(expectedTime));
					}
				}
			}
		} catch (IOException ex) {
			System.out.println("Erreur de lecture pour " + bundle.portId.getName());
			ex.printStackTrace();
		}
	}
}
