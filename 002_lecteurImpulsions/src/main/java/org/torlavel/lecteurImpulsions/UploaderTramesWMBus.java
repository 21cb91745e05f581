package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Buffers frames and sends them as one JSON array by HTTPS PUT, with at most one send running at a
 * time.
 */
public class UploaderTramesWMBus {
    static UploaderTramesWMBus instance = null;
    String api_key;
    
    private UploaderTramesWMBus(){
        api_key=""+RaspberryPi.getSerialNumber();
        myTrustmangers = new X509TrustManager[]{new RelaxedX509TrustManager()};
    }
   
    /**
     * Created on the first call; later calls return the same object.
     */
    static UploaderTramesWMBus getInstance(){
        if (instance==null)  instance=new UploaderTramesWMBus();
        return instance;
    }
	static X509TrustManager[] myTrustmangers;
	
    LinkedList<TrameRadioWmbus> buffer=new LinkedList<>();
    
    /**
     * -1 lets the next sendTrames start a send. Long.MAX_VALUE means a send is running. Any other
     * value is the time in ms before which no send starts.
     */
    private volatile long send_delay=-1;
    
    public synchronized void sendTrames(final TrameRadioWmbus t){
        synchronized (buffer) {
        // The buffer is capped at 10000 frames, and the oldest are dropped first.
        buffer.add(t);
        
        while (buffer.size()>10000) buffer.removeFirst();
        }
        if (System.currentTimeMillis()>send_delay){
            send_delay=Long.MAX_VALUE;//un seul envoi à la fois : le suivant attend la fin de celui-ci
            Runnable tache=new Runnable(){
                public void run(){
                   try {           
                        SSLContext sslContext = SSLContext.getInstance("SSL");
                        sslContext.init(null, myTrustmangers, new SecureRandom());
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                        URL url = new URL("https://affichage.example/API/wmbus");
                        HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();

                        httpCon.setDoOutput(true);
                        httpCon.setConnectTimeout(900);
                        httpCon.setRequestMethod("PUT");
                        httpCon.setRequestProperty("Content-Type", "application/json");
                        httpCon.setRequestProperty("User-Agent", "FLink1 V8.8");
                        httpCon.setRequestProperty("x-api-key",api_key);

                        OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());

                        StringBuilder json=new StringBuilder();
                        int nbSent=0;
                        synchronized (buffer) {
                        for (TrameRadioWmbus t:buffer){
                            json.append(t.toJson()+',');
                            nbSent++;
                            // nbSent is counted before the test, so a request carries up to 501
                            // frames.
                            if (nbSent>500) break;
                            
                        }
                        }
                        
                        // Drops the trailing comma left by the loop.
                        String sJson="["+json.substring(0,json.length()-1)+"]";
                        
                        out.write(sJson);
                        out.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

                        String ligne;
                        while ((ligne = reader.readLine()) != null) {
                            System.out.println(ligne);
                        }
                        httpCon.disconnect();
                        
                        synchronized (buffer) {
                        // Only the frames just sent are removed, from the head; frames added
                        // during the send stay queued.
                        for (int i=0;i<nbSent;i++){
                            buffer.removeFirst();
                        }
                        }
                        send_delay=-1;
                    }catch (Exception ex) {
                        // Any failure, such as the 900 ms connect timeout, leaves the frames
                        // buffered and blocks sending for 60 s.
                        send_delay=System.currentTimeMillis()+60000;//On ne peut plus rien faire, je désactive l'envoi pendant une minute
                        ex.printStackTrace();
                    }
                }
            };
            new Thread(tache).start();         
        }
    }
    
}
