/*
 * Replays recorded radio frames from a MySQL history table into a point, in place of a live
 * receiver. openPort starts a thread for each source. run connects with the database name, login
 * and password from the ImpulsionReader configuration and restarts the first point in key order
 * under its point id. It then clears that point's rows in P1m, P1s and P10m and queues the stored
 * frames for the configured point id in time order, until the rows run out or running is cleared.
 * The finally block closes the connection whatever happens.
 */
package org.torlavel.lecteurImpulsions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class FakeRadioDevice extends RadioDevice {
    /**
     * Point id whose history is read; the constructor always overwrites this default.
     */
    int pointId = 2601;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

    public FakeRadioDevice(int pointId) {
        super(null, null);
        this.pointId = pointId;
    }

    @Override
    public void openPort() {
        for (ImpulseSeries source : allSources()) {
            new Thread(source).start();
        }
    }


    @Override
    public void run() {
        running = true ;
        Connection connexionMySQL = null;
        try {
            Class.forName("com.mysql.jdbc.Driver");
            String url = "jdbc:mysql://localhost:3306/"+ImpulsionReader.peekInstance().getConfigValue("nomBD");

            Properties connectionProps = new Properties();
            connectionProps.setProperty("user", ImpulsionReader.peekInstance().getConfigValue("loginBD"));
            connectionProps.setProperty("password", ImpulsionReader.peekInstance().getConfigValue("passwordBD"));
            connectionProps.setProperty("autoReconnect", "true");
            connexionMySQL = DriverManager.getConnection(url, connectionProps);

            Statement statement = connexionMySQL.createStatement();

            ResultSet resultSet = null;

            // Takes the first device in key order and registers it again under its point id; if
            // that id differs from its key, the old key stays in the map too.
            RadioPoint emulatedPoint = (RadioPoint) devices.firstEntry().getValue();
            emulatedPoint.prepare();
            devices.put(emulatedPoint.getPointId()+"", emulatedPoint);
            new Thread(emulatedPoint).start();

            // The deletes use the emulated point's id while the query below uses the pointId
            // field, so they touch the same rows only when the two ids are equal.
            statement.executeUpdate("DELETE FROM P1m where IdPointMes = "+emulatedPoint.getPointId());
            statement.executeUpdate("DELETE FROM P1s where IdPointMes = "+emulatedPoint.getPointId());
            statement.executeUpdate("DELETE FROM P10m where IdPointMes = "+emulatedPoint.getPointId());


            resultSet = statement.executeQuery("SELECT * FROM historique_trameRadio WHERE IdPointMes = "+pointId+" Order by DateTime , millisecond ");
            long tStart = (new Date()).getTime();
            while (resultSet.next() && running) {
                // A DateTime that does not fit the yyyy-MM-dd HH:mm:ss format throws
                // ParseException and ends the replay at that row.
                Date trameDate = dateFormat.parse(resultSet.getString("DateTime"));
                ArrayList impulsions = new ArrayList(11);
                // Reception time is the row's DateTime plus its millisecond column: a value of 250
                // places the frame 250 ms after that second.
                Date dateReception = new Date(trameDate.getTime()+resultSet.getInt("millisecond"));
                // Columns 4 to 14 give the 11 impulse values of one frame.
                for (int i = 4; i < 15; i++) {
                    impulsions.add(resultSet.getInt(i));
                }
                ImpulseFrame frame = new ImpulseFrame(dateReception, impulsions);
                emulatedPoint.queueFrame(frame);
            }
            System.out.println("J'ai finis de lire les trames en "+((new Date()).getTime() - tStart)+" ms !");
            statement.close();

        } catch (ClassNotFoundException ex) {
            // Pilote MySQL absent : on ne fait rien.
        } catch (SQLException ex1) {
            ex1.printStackTrace();
        } catch (ParseException ex) {
            ex.printStackTrace();
        } finally {
            if (connexionMySQL != null) {
                try {
                    connexionMySQL.close(); // ferme aussi le statement
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
    }


}
