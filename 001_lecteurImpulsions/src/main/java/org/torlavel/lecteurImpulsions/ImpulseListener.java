package org.torlavel.lecteurImpulsions;

/**
 * Interface describing object which wants to be notified of changes to an impulse.
 */
public interface ImpulseListener {
	
	/**
	 * Notify a change on the given point.
	 * @param point
	 */
	void onPointChanged(ImpulseSeries point);
}
