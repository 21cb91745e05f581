package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Classe de base des trames reçues : date de réception, octets de la trame et validité.
 */
public abstract class Frame
{

    protected Date date;   // La date de réception de la trame
    /**
     * Received byte values as Integer objects, 0 to 255; subclasses read fields from them by
     * position.
     */
    protected List data = new ArrayList();
    protected boolean valid = true;

    abstract public long getId();

    abstract public int getCode();

    abstract public long getCount();

    public void setValid(boolean state)
    {
        valid = state;
    }

    public Date getDate()
    {
        return date;
    }

    public boolean isValid()
    {
        return valid;
    }
}
