package org.torlavel.lecteurImpulsions;

/**
 * Interface qui va propager les valeurs au pas de 1 seconde (une valeur par
 * seconde)
 *
 */
public interface Observer_P1s {

    /**
     * Called once for each one-second step with the object whose values were updated.
     */
    public void update(VxsImpulsionsFilaire p);

}
