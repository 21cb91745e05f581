package org.torlavel.lecteurImpulsions;

import java.util.Date;

/**
 * Receives each value returned by the card, with its reception time.
 */
public interface VxsCarteAcquisitionCOM {
    public String getNomValeur();
    public void traiteRetour(Date dateReception, String valeurRetour);
}
