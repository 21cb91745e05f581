/*
 * Reports a device number and whether debug output is on.
 */
package org.torlavel.lecteurImpulsions;

public interface StatusSource
{
    int getDeviceNumber();
    boolean isDebug();
}
