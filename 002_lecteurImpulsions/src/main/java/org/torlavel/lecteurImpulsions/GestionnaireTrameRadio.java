/*
 * Builds one INSERT into historique_trameRadio per received radio frame and queues it on the data
 * database. A single lazily created instance is shared through getInstance.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;

public class GestionnaireTrameRadio {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfMillisecondes = new SimpleDateFormat("SSS");

    private static GestionnaireTrameRadio gest;

    /**
     * Constructeur
     */
    private GestionnaireTrameRadio() {
        
    }

    static GestionnaireTrameRadio getInstance() {
        if (gest == null) {
            gest = new GestionnaireTrameRadio();
        }

        return gest;
    }

    /**
     * Values are the point id, the reception time to the second, its milliseconds as a separate
     * column, then one column per raw frame value. For example, id 7, 45 ms and raw values 3, 9
     * give ( 7, '…' , 045,3,9).
     */
    void add(int idPM, TrameRadioRT t) {
        String sql = "INSERT into historique_trameRadio values ( "
                + idPM + ", '"
                + sdf.format(t.getDateReception()) + "' , "
                + sdfMillisecondes.format(t.getDateReception());

        for (int i : t.getTrameBrute()) {
            sql = sql + "," + i;
        }
        sql = sql + ")";

        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(sql);

    }

}
