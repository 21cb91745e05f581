/*
 * Fetches tomorrow's temperature forecast for one measurement point as XML through the given HTTP
 * client. When the reply carries both a value and a source, it queues a REPLACE into
 * T24h_prevision on the config database; all work happens in the constructor.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jdom.Document;

public class UpdaterPrevisionTemperature {


    public UpdaterPrevisionTemperature(UploaderHTTPclient uploader , int idpm) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Adding to DAY_OF_YEAR rolls over month and year boundaries.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        // The single "d" prints day 5 as 5, not 05; the same string goes into the URL and the
        // stored row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d");

        String url = "http://www.previsions-meteo.example/upload/getTemp.php?idPointMes="+idpm+"&date="+sdf.format(cal.getTime());

        Document d = uploader.getXmlfromUrl(url);

        // getXmlfromUrl returns null on any HTTP, network or parse failure, so nothing is queued
        // then.
        if( d != null && d.getRootElement() != null
                && d.getRootElement().getChildText("value") != null
                    && d.getRootElement().getChildText("source") != null ){

            // ceci est un bon résultat, on met à jour avec REPLACE pour éviter les doublons.

            String sql = "REPLACE INTO T24h_prevision (IdPointMes ,Date ,T ,Source ) VALUES ( "
                + idpm
                + ",'"
                + sdf.format(cal.getTime())
                + "', '"
                + echapper(d.getRootElement().getChildText("value"))
                + "' , '"
                + echapper(d.getRootElement().getChildText("source"))
                + "'  )";

                Db.getInstance(Db.TYPE_CONFIG).addRequeteEnAttente(sql);

        }
    }

    // Echappe les caractères spéciaux d'une chaîne insérée entre quotes dans une requête SQL.
    private static String echapper(String valeur) {
        // For example, a\b'c becomes a\\b''c.
        return valeur.replace("\\", "\\\\").replace("'", "''");
    }

}
