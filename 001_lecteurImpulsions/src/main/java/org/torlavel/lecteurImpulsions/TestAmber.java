/*
 * Runs a debug-mode port manager with an AmberSearch handler on one serial port for sixty seconds,
 * then calls stopAll.
 */
package org.torlavel.lecteurImpulsions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestAmber {

	public static void main(String[] args) {
		System.out.println("Attention !! Je suis en mode testAmber !!!");
		PortManager pm = new PortManager();
		pm.setDebug(true);
		pm.putHandler("COM22", new AmberSearch(pm, null));
		pm.start();
		int c = 60;
		try {
			while (c-- > 0) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException ex) {
			Logger.getLogger(TestAmber.class.getName()).log(Level.SEVERE, null, ex);
		}
		pm.stopAll();
	}
}
