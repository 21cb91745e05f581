/*
 * Analog reading bound to a radio module number. It keeps the parent's aggregation and database
 * storage, but ignores values pushed through traiteRetour and rejects addTrame. The module number
 * is 0 until setNumeroModule is called.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;

public class VxsLectureAnalogiqueRadio
        extends VxsLectureAnalogique
        implements VxsRadio
{

    long numeroModule;

    public VxsLectureAnalogiqueRadio(int idPointMes, int pas, boolean isAffTpsReel, String lettreNomFluide, String formuleCalculAvecUnX)
    {
        super(idPointMes, pas, isAffTpsReel, lettreNomFluide, formuleCalculAvecUnX);


    }

    /**
     * Réception d'une valeur lue : non géré pour une entrée radio.
     *
     * @param date
     * @param value2parse
     */
    @Override
    public void traiteRetour(Date date, String value2parse)
    {
        // Values reported here are dropped, so nothing ever reaches the parent's pending queue
        // this way.
        System.out.println("Je ne sais pas faire");

    }

    @Override
    public void addTrame(TrameRadio t)
    {
        // Callers that dispatch frames to every VxsRadio get an exception from this class.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNumeroModule(long numeroModule)
    {
        this.numeroModule = numeroModule;
    }

    @Override
    public long getNumeroModule()
    {
        return numeroModule;
    }
}
