/*
 * Base for received radio frames: it keeps the reception date, the raw byte list and a validity
 * flag that starts true, while subclasses decode the module id, control value and pulse count.
 */
package org.torlavel.lecteurImpulsions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TrameRadio {

    protected Date dateReception;
    protected List<Integer> trameBrut = new ArrayList<Integer>();
    protected boolean valide = true;

    public abstract long getIdModule();

    public abstract int getTrControl();

    public abstract long getNbImp();

    public void setValide(boolean valide) {
        this.valide = valide;
    }

    public Date getDateReception() {
        return dateReception;
    }

    public boolean isValide() {
        return valide;
    }
}
