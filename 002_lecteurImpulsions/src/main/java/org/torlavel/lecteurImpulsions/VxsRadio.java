/*
 * Contract for sources fed with radio frames and identified by a module number.
 */
package org.torlavel.lecteurImpulsions;

public interface VxsRadio {

    void addTrame(TrameRadio t);

    long getNumeroModule();
}
