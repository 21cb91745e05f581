/*
 * Builds impulse ticks from bursts of interval values. Until the period is anchored, bursts with
 * impulses are buffered. A burst without impulses then anchors the start at the last buffered
 * timestamp minus the summed energies, and the buffer is replayed. After that, each burst with
 * impulses is processed directly.
 */
package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Point fed by bursts of impulse intervals.
 *
 */
public class ZigbeePoint extends ImpulseSeries implements RadioSource {
	long channelId;
	int pendingGap = 0;
	double carry = 0d;
	LinkedList frames = new LinkedList();
	
	public ZigbeePoint(int id, int number, double forcedFactor, long channel, boolean save) {
		super(id, "P", number, forcedFactor, save);
		channelId = channel;
	}

	public long getId() {
		return channelId;
	}

	public void queueFrame(Frame f) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	private void processBurst(ZigbeeMessage burst) {
		if (lastTime < 0) {
			long offset = burst.getEnergy();
			resetPeriod(burst.getTimestamp().getTime() - offset);					
		}
		
		for (int i : (ArrayList<Integer>) burst.getImpulses()) {
			// Values above 250 add 2500 to the gap carried into the next tick, so 300 then 40
			// yield one tick of 40*10 + 2500 = 2900.
			if (i > 250) {
				pendingGap += 2500;	
			} else {
				processTick((double) (i * 10 + pendingGap));
				pendingGap = 0;
			}
		}
		
		notifyImpulseListeners();
	}

	public void addBurst(ZigbeeMessage burst) {
		if (lastTime < 0) {
			// reset counter
			if (burst.hasImpulses()) {
				frames.add(burst);
			} else if (!frames.isEmpty()) {
				int offset = 0;
				for (ZigbeeMessage f : (LinkedList<ZigbeeMessage>)frames) {
					offset+= f.getEnergy();
				}
				resetPeriod(((ZigbeeMessage)frames.getLast()).getTimestamp().getTime() - offset);
				
				// Process pending bursts
				for (ZigbeeMessage f : (LinkedList<ZigbeeMessage>)frames) {
					processBurst(f);
				}
			}
		} else {
			// process burst
			if (burst.hasImpulses()) {
				// A gap of more than 200000 between the predicted and the reported time clears
				// lastTime, so processBurst re-anchors the period at timestamp minus energy.
				if (Math.abs(Math.round(currentTick) + burst.getEnergy() - burst.getTimestamp().getTime()) > 200000) {
					System.out.println(" ***** \n ******** \n Hop hop on recalle \n ******** \n ********* ");
					lastTime = -1;
				}
				
				processBurst(burst);
			}			
		}
	}

	@Override
	void onPeriodCompleted() {}
	
}
