/*
 * Accepts frames through queueFrame and reports a numeric id, here a channel or a timestamp.
 */
package org.torlavel.lecteurImpulsions;

public interface RadioSource {

    public void queueFrame(Frame f);
    public long getId();
}
