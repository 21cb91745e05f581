package org.torlavel.lecteurImpulsions;

/**
 * Interface qui va propager les valeurs au pas de 1 minutes (une valeur par
 * minute)
 */
public interface Observer_P1m {

    /**
     * Called once for each one-minute step with the object whose values were updated.
     */
    public void update(VxsImpulsionsFilaire p);

}
