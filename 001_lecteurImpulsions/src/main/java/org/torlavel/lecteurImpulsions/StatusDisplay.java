/*
 * Every second while the launcher reports running, clears the terminal with the ANSI sequence
 * "\033[2J". It then prints each measurement of the ImpulsionReader instance with its name, point
 * id and status between dashed lines. The text is built in one string, so each refresh is printed
 * by a single call.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusDisplay extends Thread {


	public StatusDisplay( Launcher launcher ){
			this.launcher=launcher;
	}

	final int refreshInterval=1000;
	Launcher launcher = null;

	@Override
	public void run(){
		String screenBuffer="";
		while( launcher.isRunning() ){
			System.out.println( "\033[2J" );
			screenBuffer="";
			for( Measurement mesure : (Collection<Measurement>) ImpulsionReader.peekInstance().getPointsById().values() ){
				screenBuffer+="--------------------------------------------------------------------------------------\n";
				screenBuffer+=mesure.getName() + " : IdPointMes " + mesure.getPointId() + "\n";
				screenBuffer+=mesure.getStatus()+ "\n" ;
			}
			System.out.println( screenBuffer );
			try {
					sleep(refreshInterval);
			} catch (InterruptedException ex) {
				Logger.getLogger( "org.torlavel").log(Level.SEVERE, null, ex);
			}
		}
	}
	
}
