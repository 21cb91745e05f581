package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base class for the handlers of one USB serial stream. traitementData is called with the
 * interface whose waiting bytes are to be read.
 */
public abstract class ManipulateurData {
    /**
     * true si on souhaite avoir des messages d'information supplémentaire
     */
    public boolean modeDebug = false;
    /**
     * Le composant de conversion de date qui permet d'avoir la date au
     * millieme
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.FRENCH);

    /**
     * Routine appelée pour traiter la donnée venant du flux de données de
     * l'interface USB.
     *
     * @param sUSB Le composant qui a les données à lire.
     */
    public abstract void traitementData(SimpleInterfaceUSB sUSB);

    /**
     * Affiche un message en mode debug
     *
     * @param s Le message à afficher
     */
    public void debug(String s) {
        // Prints only when modeDebug is true. The millisecond stamp comes from this class's sdf,
        // even when a subclass declares its own field with that name.
        if (modeDebug) {
            System.out.println(sdf.format(new Date()) + " " + s);
        }
    }
}
