package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamReaderThread extends Thread {
	InputStream stream;
	boolean running = true;
        final GestionnaireConnectionWebGPRS owner;
        
	public StreamReaderThread(GestionnaireConnectionWebGPRS creator, InputStream is) {
            super();
            this.owner = creator;
            stream = is;
	}
	
	/**
	 * Checked only between lines, so a thread blocked in readLine waits for the next line or the
	 * end of the stream.
	 */
	void stopReading() {
		running = false;
	}

	protected void onLine(String line) {
		System.out.println(line);
	}
	
	@Override
	public void run() { //ce que le thread doit faire
        	// In practice this runs one pass, because running is cleared as soon as the inner read
        	// stops.
        	while (running) {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ( (line = br.readLine()) != null && running) { // ici, ça bloque jusqu'à ce qu'on recoive une ligne.
				onLine(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		running = false; // fin du flux ou erreur de lecture : plus rien à lire
		}
	}
}
