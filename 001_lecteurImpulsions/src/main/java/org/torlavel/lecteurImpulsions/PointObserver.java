/*
 * Interface for objects handed an impulse series through onPoint.
 */
package org.torlavel.lecteurImpulsions;

public interface PointObserver {

	void onPoint(ImpulseSeries p);
}
