/*
 * Runs entirely in the constructor. It fetches tomorrow's forecast temperature for one measurement
 * point as XML. When the root element has both value and source children, it queues a REPLACE into
 * T24h_prevision keyed by point and date.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jdom.Document;

public class TemperatureForecastLoader
{
    
    public TemperatureForecastLoader(ServerClient client, int pointId) {
        
            Calendar c=Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DAY_OF_YEAR, 1);

            // The day is not zero-padded: the 5th gives "-5". The same string is used both in the
            // request and as the stored date.
            SimpleDateFormat mysqlDateFormat=new SimpleDateFormat("yyyy-MM-d");
            Document xml = client.fetchDocument("http://www.meteo-data.example/upload/getTemp.php?idPointMes=" + pointId + "&date=" + mysqlDateFormat.format(c.getTime()));
            if(xml != null && xml.getRootElement()!=null && xml.getRootElement().getChildText("value")!=null && xml.getRootElement().getChildText("source")!=null) {
                // Les valeurs reçues sont échappées avant d'être insérées dans la requête
                String value = xml.getRootElement().getChildText("value").replace("\\", "\\\\").replace("'", "''");
                String source = xml.getRootElement().getChildText("source").replace("\\", "\\\\").replace("'", "''");
                // REPLACE keeps one row per point and date, so running it again for the same day
                // overwrites the earlier forecast.
                String query = "REPLACE INTO T24h_prevision (IdPointMes ,Date ,T ,Source ) VALUES ( " + pointId + ",'" + mysqlDateFormat.format(c.getTime()) + "', '" + value + "' , '"+source + "'  )";
                DatabaseManager.getInstance(DatabaseManager.configKey).enqueue(query)  ;
            }
    }
}
