/*
 * Loads demo data for one measuring point by queuing three SQL statements. The first copies every
 * courbeDemo row into p1m at the same time of day on a past day. The second does the same for
 * today, up to the current minute. The third rebuilds p10m from four days of p1m, averaging P
 * within ten-minute slots. The first 15 characters keep the date, hour and tens of minutes, so a
 * row at 14:37:12 falls in the 14:30:00 slot.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MiseEnPlaceDemo {

    public MiseEnPlaceDemo(int idPointMes) {
        System.out.println("Je suis en mode démo pour l' idPm " + idPointMes + ". Je remets des données prédéfinies.");
        Calendar cal = Calendar.getInstance();
        String nbJours = "1";
        // On Monday the past day is three days back, the previous Friday; other days use
        // yesterday.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            nbJours = "3";
        }
        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                new StringBuilder().append(
                        "REPLACE INTO p1m SELECT ").append(idPointMes).append(
                        " as IdPointMes, concat( date_format( DATE_SUB(NOW(), INTERVAL ").append(nbJours).append(
                        " DAY),'%Y-%m-%d ' ) , date_format( DateTime , '%H:%i:%s' ) ) as DateTime , P").append(
                        " FROM courbeDemo").toString());
        // E.g. 14:05 gives "1405", compared as text with each row's time, so only rows before
        // 14:05 are copied.
        SimpleDateFormat s = new SimpleDateFormat("HHmm");
        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                new StringBuilder().append(
                        "REPLACE INTO p1m SELECT ").append(idPointMes).append(
                        " as IdPointMes, concat( date_format( now(),'%Y-%m-%d ' ) , date_format( DateTime , '%H:%i:%s' ) ) as DateTime , P").append(
                        " FROM courbeDemo WHERE date_format( DateTime , '%H%i' ) < '").append(s.format(cal.getTime())).append("'").toString());
        // Je concatene les zéros pour la logique du timer 10Mn
        Db.getInstance(Db.TYPE_DATA).addRequeteEnAttente(
                new StringBuilder().append(
                        "REPLACE INTO p10m SELECT IdPointMes , concat( SUBSTRING(DateTime,1,15) , '0:00' ) , round(AVG(P)) from p1m where IdPointMes = ").append(idPointMes
                        ).append(" AND DateTime > DATE_SUB(NOW(), INTERVAL 4 DAY)").append(
                        "group by SUBSTRING(DateTime,1,15)").toString());
    }
}
