package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.TreeMap;

/**
 * Object calculating energy profile for a given measurement point.
 * 
 */
public class EnergyProfile {
	TreeMap values;
	/**
	 * SimpleDateFormat is not thread-safe, so this instance must stay with one thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	int pointId;
    double lastReading = -1.0;
	int status = -1;
	float factor = -1.0f;
	double offset = 0.0;
	
	/**
	 * Build object managing the energy profile of a point.
	 * @param id the identifier of the point
	 */
	public EnergyProfile(int id) {
		values = new TreeMap();
		pointId = id;
		
		// Loading runs inside the constructor, so the configuration database is queried before the
		// caller gets the object.
		DatabaseManager.getInstance(DatabaseManager.configKey).loadEnergyProfile(this);
	}
	
	public int getPointId() {
		return pointId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setLastReading(double lastReading) {
		this.lastReading = lastReading;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}
	
}
