/*
 * Turns frames from a radio contactor into impulse ticks. queueFrame takes frames from another
 * thread. run drains the queue under its lock every 10 ms, passes each frame to processSample, and
 * notifies listeners once per non-empty batch. processSample compares a frame's counter with the
 * last accepted frame and spreads the elapsed time across the new ticks.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Point associated with a 169 MHz contactor.
 *
 */
public class RadioPoint extends ImpulseSeries implements RadioSource {
	int index;
	Frame previous;
	Frame current;
	LinkedList queue = new LinkedList();
	long emptyPeriod = 0;
	final int ratioLimit = 125;
	
	/**
	 * Build Radio point object and retrieve last inserted frame from base.
	 * @param id
	 * @param number
	 * @param forcedFactor
	 * @param idFronius
	 * @param save
	 */
	public RadioPoint(int id, int number, double forcedFactor, int idFronius, boolean save) {
		super(id, "P", number, forcedFactor, save);	
		index = idFronius;
		// Seeds previous from the last stored frame so that counting resumes from it. current is
		// cleared, so the status text reports no frame yet.
		ImpulseFrame source = DatabaseManager.getInstance(DatabaseManager.dataKey).getLastFrame(id, idFronius);
		if (source != null) {
			processSample(source);
			current = null;
		}
	}

	public long getId() {
		return index;
	}

	@Override
	void onPeriodCompleted() {}

	@Override
	public String getStatusText() {
		String status = "";
		if (current != null) {
			status = "Derniere trame " + current.toString() + 
			"\nRecue il y a " + ((new Date().getTime()-current.getDate().getTime())/1000) + " sec."; 
		} else {
			status = "Pas d'infos a donner !";
		}
		return status;
	}

    int ratioOf(long x, long y) {
            return (int)(x/y);
    }

	public void queueFrame(Frame f) {
		synchronized (queue) {
			queue.addLast(f);
		}
		// effectuer la mise en queue et la lecture depuis cette queue - synchronized
	}

	@Override
	public void run() {
		while (running) {
			synchronized (queue) {
				boolean change = false;
                while (!queue.isEmpty()) {
                    Frame f = (Frame) queue.removeFirst();
                    processSample(f);
                    change = true;
                }
                if(change){
                    notifyImpulseListeners();
                }
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				Logger.getLogger(RadioPoint.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}
	
	public void processSample(Frame f) {
		current = f;
		if (previous == null) {
			if (verbose) {
				System.out.println("On fixe le début à " + dateFormat.format(f.getDate()));
			}
			resetPeriod(f.getDate().getTime());			
			previous = f;
		} else if (f.getCode() != previous.getCode()) {
			long ticks = 0;
			long diff = f.getDate().getTime() - previous.getDate().getTime();
			// An equal count emits nothing but banks the elapsed time in emptyPeriod, which is
			// added to the first tick of the next increase.
			if (f.getCount() > previous.getCount()) {
				ticks = f.getCount() - previous.getCount();
			} else if (f.getCount() == previous.getCount()) {
                                //On enleve le temp a celui du nouveau message
                                emptyPeriod += diff;
			} else { 
				// A smaller count adds 16777216: previous 16777210 and new 5 give 5 - (16777210 -
				// 16777216) = 11 ticks.
				ticks = f.getCount() - (previous.getCount() - 16777216L);
			}
			
			if (ticks > 0) {
				double intervalPerTickMillis = diff/(double)ticks;

				// detection of erroneous transmission
				if (intervalPerTickMillis > ratioLimit) {
					// Ticks at more than 125 ms apiece are split. With diff 1000 over 3 ticks, ld
					// is 333 and rest 0.333, so the ticks emitted are 333 plus emptyPeriod, then
					// 333, then 1000 - 666 = 334.
					int ld = ratioOf(diff, ticks);
					double rest = intervalPerTickMillis-ld;
					if (verbose) {
						System.out.println(ticks + " tops entre " + millisFormat.format(previous.getDate()) + " et " + millisFormat.format(f.getDate()) + " => " + diff + "ms => " +
								intervalPerTickMillis + "ms");
					}

					long sum = ld;
					double tmpRest = rest;
					if (ticks ==1){
						processTick(diff+emptyPeriod);	
						emptyPeriod=0;
					} else {
						processTick(ld+emptyPeriod);	
						emptyPeriod=0;
						for (int k = 1; k < ticks-1; k++) {
							int decal = ld;
							if (tmpRest > 1) {
								decal++;
								tmpRest-= 1;
							}
							processTick(decal);
							sum+=decal;
							tmpRest+= rest;
						}
						processTick(diff - sum);
					}
				} else {
					// Denser ticks mark the frame invalid, so previous stays put and the next
					// frame is measured from the older one.
					f.setValid(false);
				}
			}
			
			if (f.isValid()) {
				previous = f;
			}
		}
	}

	/**
	 * Clears the inherited series and previous, so the next frame restarts the period.
	 */
	void resetSamples() {
		impulses.clear();
		intervals.clear();
		periods.clear();
		
		previous = null;
	}
}
