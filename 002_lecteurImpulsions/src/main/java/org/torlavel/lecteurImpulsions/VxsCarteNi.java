package org.torlavel.lecteurImpulsions;

/**
* Interface obligeant les objet VxsCarte/Impulsions/NiUsb à avoir les méthode getNumDevice et getModeDebug
* @see VxsCarteAcquisitionCOM
*/
public interface VxsCarteNi {
    int getNumDevice();
    /**
     * Same signature as Vxs.getModeDebug, so Vxs subclasses already provide it.
     */
    boolean getModeDebug();
}
