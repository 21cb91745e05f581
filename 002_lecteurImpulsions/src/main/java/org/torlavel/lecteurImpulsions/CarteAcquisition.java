package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Base thread for an acquisition board: holds the debug flag and routes Vxs/Txs objects to the
 * subclass.
 */
abstract class CarteAcquisition extends Thread {

    // running indique qu'il y a une connexion active
    protected boolean running = false;
    protected boolean modeDebug;							// Mode verbeux
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);    // Utile pour tracer le moment ou on detecte

    public abstract boolean doitEcouterqqChose();						// Regarde si parmi les vxs on trouve au moins un a ecouter

    public void arreterEcoute() {
        running = false;
        for (Vxs v : getVxs()) {
            v.arreter();
        }
    }

    public abstract void add(Vxs p);

    public abstract void add(Txs p);

    public void add(VxsCarteNi p) {
        // Exact class test: only an object whose class is exactly Txs goes to add(Txs). A subclass
        // of Txs is routed to add(Vxs).
        if (p.getClass().equals(Txs.class)) {
            add((Txs) p);
        } else {
            add((Vxs) p);
        }
    }

    abstract Collection<Vxs> getVxs();						// Retourner la liste des vxs pour pouvoir les aiguiller par la suite

    public void setModeDebug(boolean modeDebug) {
        if (modeDebug == true) {
            System.out.println("On m'active le mode debug ( verbose )");
            // Once enabled, debug mode stays on for the life of the object.
            this.modeDebug = modeDebug;				//  modeDebug ne pourra pas etre desactive !
        } else {
            System.out.println("On a essayé de me désactiver le mode debug mais je le laisse a " + this.modeDebug);
        }
    }

    public void debug(String s) {
        if (this.modeDebug == true) {
            System.out.println(sdf.format(new Date()) + " " + this.getNom() + " " + s);
        }
    }

    @Override
    public String toString() {
        return getNom();
    }

    public abstract String getNom();
}
