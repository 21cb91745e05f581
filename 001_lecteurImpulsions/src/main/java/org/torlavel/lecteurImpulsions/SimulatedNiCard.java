/*
 * Generates pulses instead of reading a card. acquireLoop starts each analog series' thread, then,
 * while running, advances a synthetic clock and passes the same timestamp to recordImpulse for
 * every analog channel.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simulates the behaviour of a PCI acquisition card as if plugged to a device producing pulses
 * with the given interval between pulses and a jitter between pulse of the given percentage of the
 * interval.
 */

public class SimulatedNiCard extends NiCard {
	private double periodMs;
	private double jitterMs;
        int burstSize;

	public SimulatedNiCard( double interImpulsionDuration,double jitterPercentage, int burstSize) {
		super( "",1 ,1 );
		this.periodMs = interImpulsionDuration;
		// For example, 5 percent of 1000 ms gives a jitter of 50 ms.
		this.jitterMs = interImpulsionDuration * jitterPercentage/100;
                this.burstSize=burstSize;
	}

	@Override
	public void acquireLoop() {
		long lastTime = System.currentTimeMillis();
		Iterator iterator = analogChannels.iterator();

		while(iterator.hasNext()){
			ImpulseSeries impulseSerie = (ImpulseSeries) iterator.next();
			(new Thread( impulseSerie )).start();
		}
		while(running){
			// Jitter only lengthens the gap: with 1000 ms and 50 ms of jitter, each gap lasts 1000
			// to 1050 ms.
			long sleepTime=Math.round( periodMs + (Math.random() * jitterMs));
                        int repeat=1;
                        if( burstSize > 1 ){
                                // A burst has round(burstSize * 0.5 * random) pulses, raised to 1
                                // when zero, so burstSize 10 gives 1 to 5.
                                repeat = Math.round( burstSize * ( 0.5f*(float)Math.random() ) );
                        }
                        if( repeat == 0 ) repeat ++;
                        for(int j = 0 ; j< repeat ; j++ ){
                            lastTime += sleepTime;
                            for( int index=0;index < analogChannels.size() ; index++){
				recordImpulse( index, lastTime );
                            }
			}
                        try {
				// Sleeping for the whole burst keeps the synthetic clock roughly in step with real
				// time.
				sleep( sleepTime * repeat );                                 
                        } catch (InterruptedException ex) {
                                Logger.getLogger( "org.torlavel").log(Level.SEVERE, null, ex);
                        }
                }
        }
}
