/*
 * Sends one meter frame to a remote HTTPS endpoint on its own thread, as a PUT whose body is a
 * one-element JSON array. RealtimePusher starts one task per frame and shares its device id (sent
 * as the api key header) and its static trust managers. Any exception moves the owner's
 * nextSendTime a minute ahead, which makes sendAsync drop frames until then.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class PushTask implements Runnable{
	
	final MeterFrame frame;
	final RealtimePusher owner;
	
	PushTask(RealtimePusher owner, MeterFrame frame){
		this.owner= owner;
		this.frame= frame;
	}
	
	public void run(){
		try{
			
			SSLContext sslContext = SSLContext.getInstance("SSL");
			  sslContext.init(null, RealtimePusher.trustManagers, new SecureRandom());
			  
			  // This replaces the process-wide default factory for HttpsURLConnection, so it
			  // applies to every later HTTPS connection, not only this one.
			  HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory());

			HttpsURLConnection httpsUrlConn = (HttpsURLConnection) new URL("https://ingest.example/API/wmbus").openConnection();
			
			httpsUrlConn.setDoOutput(true);
			
			httpsUrlConn.setConnectTimeout(900);
			httpsUrlConn.setRequestMethod("PUT");
			
			httpsUrlConn.setRequestProperty("Content-Type", "application/json"); 
			httpsUrlConn.setRequestProperty ( "User-Agent", "FLink1 V8.72");
						
			httpsUrlConn.setRequestProperty( "x-api-key", owner.deviceId);
			
			String jsonInputString = "[" + frame.toJson() + "]";

			OutputStreamWriter wr = new OutputStreamWriter(httpsUrlConn.getOutputStream());
			wr.write(jsonInputString);

			wr.flush();

					// drain the response
					BufferedReader br = new BufferedReader( new InputStreamReader(httpsUrlConn.getInputStream()));
					String line;
					// The body is read and discarded; getInputStream throws for an error status,
					// which lands in the catch below.
					while ((line = br.readLine()) != null) {
					}

					httpsUrlConn.disconnect();

				}catch(Exception exception) {
					// 60000 ms is one minute of backoff, checked by sendAsync.
					owner.nextSendTime= System.currentTimeMillis() + 60000;
				}
	}
}
