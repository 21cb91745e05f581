/*
 * Lazily created singleton that starts a PushTask thread per meter frame, skipping frames while
 * the backoff deadline set by a failed task lies ahead.
 */
package org.torlavel.lecteurImpulsions;

public class RealtimePusher {	
	
	static RealtimePusher instance = null;
	
	String deviceId;
	
	/**
	 * -1 means no backoff, so the first sendAsync call always sends.
	 */
	long nextSendTime = -1;
	
	private RealtimePusher() {
		deviceId = String.valueOf(LicenseChecker.readSerialNumber());
		
		try{
			// create the trust managers
			CustomTrustManager trustManager = new CustomTrustManager ();

			 trustManagers = new CustomTrustManager[] {trustManager};
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	static RealtimePusher getInstance(){
		if (instance == null){
			instance = new RealtimePusher();
		}
		return instance;
	}
	
	public void sendAsync(final MeterFrame inputLine){
		
		if (System.currentTimeMillis() > nextSendTime){
			
			new Thread(new PushTask(this, inputLine)).start();
		}
		
	}
	
	static CustomTrustManager[] trustManagers;
}
