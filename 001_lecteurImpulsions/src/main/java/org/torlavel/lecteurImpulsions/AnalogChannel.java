/*
 * Impulse series named by a text code, ordered by comparing codes, with the device number read
 * from the code.
 */
package org.torlavel.lecteurImpulsions;

/**
 * Point identified by a code.
 * 
 *
 */

public class AnalogChannel extends ImpulseSeries implements Comparable, StatusSource {
	String code;
	
	public String getCode() {
		return code;
	}
	
	public int getDeviceNumber() {
		// Reads the single character at index 3: a code "ABC2X" gives 2, and a non-digit there
		// throws.
		return Integer.parseInt(code.substring(3,4));
	}

	public AnalogChannel(int id, int pointNumber, double forcedFactor, String code, boolean save) {
		super(id, "P", pointNumber, forcedFactor, save);
		this.code = code;
	}

	
	public int compareCode(AnalogChannel  p) {
		return code.compareTo(p.getCode());		
	}

    @Override
	public int compareTo(Object o) {
        AnalogChannel p = (AnalogChannel) o;
        return compareCode(p);
    }
}
