/*
 * Declares the type text, measurement point id and info text that each formatted data item
 * exposes.
 */
package org.torlavel.lecteurImpulsions;

public interface DonneesFormatees {

    String getType();
    int getIdPointMes();
    String getInfos();
    
}
