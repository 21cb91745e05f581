/*
 * Manages named MySQL access objects. Each has its own lazily opened connection and a queue of SQL
 * update strings that a background thread drains. startInstance registers an instance in a static
 * map and starts its run loop. Every 500 ms that loop executes queued statements in order and, for
 * the "data" instance, enqueues periodic purges. Read methods run synchronous queries on the
 * instance's cached connection. The loaders open a separate connection, close it in their finally
 * block, and build point objects from the configuration tables. Their coefficients come from
 * formulas evaluated by the server, so the "config" instance must be started before any loader
 * runs.
 */
package org.torlavel.lecteurImpulsions;

import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseManager implements Runnable{
    
    /**
     * Shared formatter used both to write DateTime literals into SQL and to parse DateTime column
     * strings back. It has second precision, which is why radio frames carry a separate
     * millisecond column that is added back after parsing.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // informations de connexion a la database
    String user;
    String password;
    String databaseName;
    String host;
    
    /**
     * Registry of started instances, keyed by the exact name given to startInstance; getInstance
     * looks names up case-sensitively.
     */
    private static HashMap instances = new HashMap();

    /**
     * Name of the instance that gets the lastIndex table at start and runs the periodic purges.
     */
    public static String dataKey = "data";
    /**
     * Name of the instance through which the static loaders open their connections and evaluate
     * formulas.
     */
    public static String configKey = "config";
    
    /**
     * Compared with dataKey, ignoring case, to decide whether this instance creates lastIndex and
     * purges old data.
     */
    protected String name;

    /**
     * Cached connection shared by every statement this instance creates; ensureConnection replaces
     * it when it is closed or invalid, and run closes it on shutdown.
     */
    Connection connection;
    
    /**
     * FIFO of SQL update strings; enqueue appends at the tail, flushQueue executes from the head
     * and removes a query only once it has run or has been judged unrecoverable.
     */
    List pendingStatements = Collections.synchronizedList(new LinkedList());
    public static String historiqueTable = "historique_GPRS";

    /**
     * Cleared by stop; the run loop tests it once per pass.
     */
    boolean running = true;

    /**
     * Starting at -1 makes the first check in purgeOldData pass, since -1 + 600000 is far below
     * any current clock value, so the first loop pass already enqueues a purge.
     */
    long lastCleanupTime = -1;
    /**
     * Minimum delay between two purges, in milliseconds: 600000 ms is 10 minutes.
     */
    int cleanupInterval = 600000;

    private DatabaseManager(){}

    /*
     * Constructeur
     */
    private DatabaseManager(String name, String user, String password, String databaseName, String host) {
        // The parameter order here (name, user, password, databaseName, host) differs from
        // startInstance (name, host, databaseName, user, password); startInstance reorders the
        // arguments when it calls this constructor.
        this.name = name;
        this.user = user;
        this.password = password;
        this.databaseName = databaseName;
        this.host = host;
    }

    /**
     * Registering a name again replaces the map entry and starts another thread for the new
     * object. The CREATE TABLE is enqueued before the thread starts, so it is the first statement
     * the new thread flushes.
     */
    public static void startInstance(String name, String host, String databaseName, String user, String password) {
        instances.put(name, new DatabaseManager(name, user, password, databaseName, host));
        // Case-insensitive match, so "DATA" or "Data" also get the lastIndex table.
        if( name.equalsIgnoreCase(dataKey)){
            // la table des dernieres valeurs recues
            ((DatabaseManager) instances.get(name)).enqueue("CREATE TABLE IF NOT EXISTS `lastIndex` (  `IdPointMes` int(8) NOT NULL,"
                    + "  `Variable` varchar(128) COLLATE utf8_unicode_ci NOT NULL,"
                    + "  `Valeur` varchar(128) COLLATE utf8_unicode_ci NOT NULL,"
                    + "  `DateTime` datetime NOT NULL,"
                    + "  PRIMARY KEY (`IdPointMes`,`Variable`)"
                    + ") ENGINE=MEMORY DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;");
        }
        // One dedicated thread per started instance, running the flush and purge loop in run.
        new Thread((DatabaseManager) instances.get(name)).start();
    }

    /**
     * Returns null for an unknown name; the loaders dereference the config instance directly, so
     * they fail if it was never started.
     */
    public static synchronized DatabaseManager getInstance(String name) {
        if (instances.containsKey(name)) {
            return ((DatabaseManager) instances.get(name));
        }
        return null;
    }

    /**
     * Used only to timestamp log messages.
     */
    static String formatDate(long timestamp) {
        return dateFormat.format(new Date(timestamp));
    }

    /*
     * Ouvre une connection a la base de données 
     */
    private Connection openConnection() {
        // Tries at most five times and returns null if every attempt fails.
        int numberOfAttempts = 5;
        Connection connection = null;
        // The post-decrement tests the old value, so counts 5, 4, 3, 2 and 1 each allow an
        // attempt: five tries. The attempt number logged below is the count left after the current
        // try, from 4 down to 0.
        while (connection == null && numberOfAttempts-- > 0) {
            try {
                // Loads the MySQL driver class on each attempt; if it is missing, all five
                // attempts fail the same way and null is returned.
                Class.forName("com.mysql.jdbc.Driver");
                Properties connectionProperties = new Properties();
                connectionProperties.setProperty("user", user);
                connectionProperties.setProperty("password", password);
                // Asks the driver to reconnect by itself on a dropped link, on top of the checks
                // done in ensureConnection.
                connectionProperties.setProperty("autoReconnect", "true");
                connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + databaseName,
                        connectionProperties);

            } catch (ClassNotFoundException cnfe) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, cnfe);
            } catch (MySQLNonTransientConnectionException nte) {
                // This subclass is caught before the generic SQLException branch. Only an
                // unreachable server, recognised by this message text, causes a 20 s pause; other
                // non-transient connection errors retry at once. With the server down, the call
                // can block for 5 × 20 = 100 s, because the pause also happens after the last
                // attempt.
                if(nte.getMessage().contains("Could not create connection to database server")){
                    int secondsWaitOnConnectionError = 20;
                    // serveur injoignable : on se met en pause avant de reessayer
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "{0} : Impossible de se connecter au serveur {1}/{2}. On attends {3}s, essai {4}" ,
                            new Object[]{formatDate(System.currentTimeMillis()), host, databaseName, secondsWaitOnConnectionError, numberOfAttempts});
                    // An interrupt only ends the current pause early; it is logged and the retry
                    // loop continues.
                    try { Thread.sleep( secondsWaitOnConnectionError * 1000); } catch (InterruptedException ex) {
                        Logger.getLogger(DatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } catch (SQLException sqle) {
                // Any other SQL error, for example bad credentials, is logged with its SQL state
                // and vendor code and retried immediately without a pause.
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, sqle);
                Logger.getLogger("org.torlavel").info(sqle.getSQLState());
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "Error code : {0}", sqle.getErrorCode());
            }
        }
        return connection;
    }

    /*
     * verifie qu'on a une connection disponible, si c'est pas le cas,
     * ouvre une nouvelle connection et la retourne.
     */
    private Connection ensureConnection() {
        // la première fois on génère la connection
        if (this.connection == null) {
            // No connection yet: the first call opens one, possibly blocking through the retries
            // of openConnection.
            this.connection = openConnection();
        } else{
            try {
                // on verifie que la connection est encore valable
                if (this.connection.isClosed()) {
                    // A closed connection is replaced rather than reopened in place.
                    this.connection = openConnection();
                }
                else if (!this.connection.isValid(5)) {
                    // la connection ne repond plus dans les 5s : on en ouvre une nouvelle
                    this.connection = openConnection();
                }                
            } catch (SQLException ex) {
                // If checking the connection itself fails, a fresh connection is opened
                // regardless.
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
                this.connection = openConnection();
            }
        }
        // May be null when every attempt of openConnection failed; callers must check.
        return connection;

    }

    /**
     * Cree un nouveau statement SQL
     * @return le statement, ou null si aucune connection n'est disponible
     */
    public Statement createStatement() {
        // Null is returned both when no connection can be obtained and when creating the statement
        // throws.
        Statement ret = null;
        try {
            Connection conn = ensureConnection();
            if (conn != null) {
                ret = conn.createStatement();
            }
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Ferme un resultset
     * @param rs le resultset a fermer, peut etre null
     */
    private void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * ferme une connexion
     * @param c la connexion a fermer, peut etre null
     */
    private static void closeConnection(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * ferme une instance de statement
     * @param s le statement a fermer, peut etre null
     */
    public void closeStatement(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * arrete le thread
     */
    public void stop() {
        // The loop stops after finishing its current pass, including up to 500 ms of sleep. run
        // then flushes what is still queued and closes the connection.
        running = false;
    }


    /**
     * retourne true s'il y a au moins une voie de comptage active dans la base de données.
     * Utilise les tables de pois de mesures dans la database.
     */
    public synchronized boolean hasActivePoints() {
        // The LEFT JOINs keep every pointmes row, so the result depends only on whether one row
        // has Actif = 1; LIMIT 1 stops the query at the first match. Any failure yields false.
        boolean bRc = false;
        ResultSet rs = null;
        try {
            // A null statement makes executeQuery throw a NullPointerException, which the generic
            // Exception branch turns into false.
            Statement q = createStatement();

            String queryString = "SELECT * "
                    + " FROM pointmes P LEFT JOIN pointmes_arduino A ON ( P.IdPointMes = A.IdPointMes  ) "
                    + " LEFT JOIN pointmes_fm200 F ON ( P.IdPointMes = F.IdPointMes  ) "
                    + " WHERE P.Actif = 1 LIMIT 1";
            rs = q.executeQuery(queryString);

            if (rs.next()) {
                bRc = true;
            }

            q.close();
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return bRc;
        } catch (Exception ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return bRc;
        } finally {
            closeResultSet(rs);
        }
        return bRc;
    }


    // retourne true si tous les points de comptage actifs sont connectés à une carte
    public synchronized boolean allPointsHaveCard() {
        // Starts true, so an empty result gives true. Because the flag is returned as is on any
        // exception, a failed query also gives true.
        boolean bRc = true;
        ResultSet rs = null;
        try {
            Statement q = createStatement();

            // The LEFT JOIN gives NumCarte as NULL for an active point that has no
            // pointmes_arduino row, so such points count as lacking a card.
            String queryString = "SELECT P.IdPointMes FROM pointmes P"
                    + " LEFT JOIN pointmes_arduino A ON ( P.IdPointMes = A.IdPointMes  )"
                    + " WHERE P.Actif = 1 AND NumCarte IS NULL";
            rs = q.executeQuery(queryString);

            // Reads every row, though the first one already settles the result as false.
            while (rs.next()) {
                bRc = false;
            }

            q.close();
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return bRc;
        } catch (Exception ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return bRc;
        } finally {
            closeResultSet(rs);
        }
        return bRc;
    }




    /* charge  les plus recentes donnees depuis la database
     * dans l'instance courante */
    synchronized public TreeMap loadHistory(String table, String variable, int Id, int MaxCount) {
        // Keys are Long epoch milliseconds and values Float, so the TreeMap holds the MaxCount
        // newest rows in ascending time order, even though the query returns them newest first.
        TreeMap values = new TreeMap();
        ResultSet rs = null;
        try {
            // The DateTime <= now bound leaves out rows stamped in the future. The table, column,
            // id and count are inserted verbatim into the SQL text.
            String queryString = "SELECT DateTime," + variable + " FROM " + table + " where DateTime <= "
                    + "'" + dateFormat.format(new Date()) + "'"
                    + " AND IdPointMes = " + Id
                    + " ORDER BY DateTime DESC"
                    + " Limit " + MaxCount;
            Statement q = createStatement();
            // Waits without limit, retrying every 60 s. Because the method is synchronized, other
            // synchronized methods of this instance, such as flushQueue and enqueueAndFlush, block
            // meanwhile.
            while (q == null) {
                Logger.getLogger("org.torlavel").log(Level.WARNING, "Je n'arrive pas à récuperer les données dans la table {0}. J''attends 60 secs.", table);
                Thread.sleep(60000);
                q = createStatement();
            }
            rs = q.executeQuery(queryString);

            while (rs.next()) {
                // Two rows with the same DateTime map to the same key, and the row read last
                // overwrites the earlier one.
                values.put(dateFormat.parse(rs.getString(1)).getTime(), rs.getFloat(2));
            }

            q.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            // On failure the rows already read are returned, so callers may receive a partial or
            // empty map.
            return values;
        } catch (Exception ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return values;
        } finally {
            closeResultSet(rs);
        }
        return values;
    }
    
    
    /*
     * Charge la liste des points fm200 actifs configurés dans la base de données
     */
    List loadFm200Points() {
        // Builds one Fm200Point per active pointmes_fm200 row, always with module number 1.
        List points = new LinkedList();

        String q = "SELECT M.IdPointMes , LettreTable , Formule , AffichageTempsReel "
                + " FROM `pointmes_fm200` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes "
                + " AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            // Opens a private connection through this instance rather than the config instance. If
            // it is null, createStatement throws a NullPointerException and the generic branch
            // returns the list built so far.
            conn = openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {
                // The coefficient is the formula evaluated at X = 1 by the config instance. For
                // example, formula "X*0.5" gives "1.0*0.5", which is 0.5; a failed evaluation
                // gives -1.
                float coef = DatabaseManager.getInstance(DatabaseManager.configKey).evaluateFormula(1f, rsHG.getString("Formule")).floatValue();
                // le numero de module est toujours 1 pour le Fm200
                points.add(new Fm200Point(rsHG.getInt("IdPointMes"), 1, coef, rsHG.getBoolean("AffichageTempsReel")));
            }
        } catch (SQLException ex) {
            // As in the other loaders, an SQL error prints the query and ends the whole process
            // with status 1, while any other exception only logs and returns the partial result.
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            closeResultSet(rsHG);
            closeStatement(stmt);
            closeConnection(conn);
        }
        return points;
    }

    /**
     * Charge les variables de configuration stockées dans la database
     * @return les valeurs indexées par nom de variable
     */
    HashMap loadConfig() {
        // Returns Variable to Valeur pairs as strings; for a repeated Variable name, the last row
        // read wins.
        HashMap rc = new HashMap();

        // The table is qualified with its schema name, so it is read from TempsReel_Config
        // whatever database the config connection targets.
        String q = "SELECT Variable ,\tValeur "
                + " FROM TempsReel_Config.fludiabox";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            // Uses the config instance's connection settings even when called on another instance.
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {
                rc.put(rsHG.getString("Variable"), rsHG.getString("Valeur"));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }


    /**
     * Returns Integer ids of active points with a real-time display flag and at least one energy
     * profile row whose Coefficient is positive.
     */
    static List loadRealtimePointIds() {
        List rc = new ArrayList();

        // DISTINCT removes duplicates caused by several profil_energie rows per point; && is
        // MySQL's synonym for AND.
        String q = "SELECT distinct P.IdPointMes "
                + " FROM pointmes P , profil_energie e "
                + " WHERE P.IdPointMes = e.IdPointMes "
                + " AND P.Actif = 1 && AffichageTempsReel = 1"
                + " AND Coefficient > 0 ";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {
                rc.add(rsHG.getInt(1));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }

    /*
     * Charge la description des points actifs, indexée par IdPointMes
     */
    static Map loadPointTypes() {
        // Maps each active point id to a ReaderSpec; AffichageTempsReel is read as an integer and
        // only the value 1 counts as true.
        HashMap rc = new HashMap();

        String q = "SELECT IdPointMes , TypeEquipement , RapportT , LettreTable , AffichageTempsReel "
                + " FROM pointmes P"
                + " JOIN tbltypedonnees T USING ( IdTypeDonnee )"
                + " WHERE P.Actif = 1 "
                + " ORDER BY TypeEquipement DESC , `P`.`IdTypeDonnee` ASC";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {
                rc.put(rsHG.getInt("IdPointMes"),
                        new ReaderSpec(rsHG.getInt("IdPointMes"),
                        rsHG.getString("TypeEquipement"),
                        rsHG.getFloat("RapportT"),
                        rsHG.getString("LettreTable"),
                        rsHG.getInt("AffichageTempsReel") == 1));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }

    /*
     * Charge, par numero de carte arduino, la liste des points actifs configurés dans la base de données
     */
    static HashMap loadArduinoPoints() {
        // Groups active pointmes_arduino rows by card number into LinkedLists of series, in
        // IdTypeDonnee order within each card.
        HashMap rc = new HashMap();

        String q = "SELECT M.IdPointMes , LettreTable , TypeTache ,"
                + " TypeEntree , NumCarte , NumEntree , Formule , AffichageTempsReel "
                + " FROM `pointmes_arduino` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes "
                + " AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {

                // getInt returns 0 for an SQL NULL, so rows without a card number end up grouped
                // under card 0.
                int numCarteArduino = rsHG.getInt("NumCarte");
                // la liste des points en temps réel de cette carte
                if (!rc.containsKey(numCarteArduino)) {
                    // The list is created on the first row of a card, so a card whose rows all
                    // have unrecognised task types still appears, with an empty list.
                    rc.put(numCarteArduino, new LinkedList());
                }

                // Task type is compared ignoring case: "lecture" yields a TextSeries addressed by
                // input number, and "interval" yields a NumberedImpulseSeries.
                if (rsHG.getString("TypeTache").equalsIgnoreCase("lecture")) {
                    TextSeries s = new TextSeries(
                            rsHG.getInt("IdPointMes"),
                            1,
                            rsHG.getBoolean("AffichageTempsReel"),
                            rsHG.getString("LettreTable"),
                            rsHG.getString("Formule"));
                    // NumEntree selects which input of the card this text series reads.
                    s.setIndex(rsHG.getInt("NumEntree"));
                    ((List) rc.get(numCarteArduino)).add(s);
                } else if (rsHG.getString("TypeTache").equalsIgnoreCase("interval")) {
                    // The impulse coefficient is the formula at X = 1. The series also takes the
                    // first letter of LettreTable in upper case and the first character of
                    // TypeEntree in lower case; for example "volume" and "Analog" give "V" and
                    // 'a'. An empty string here throws StringIndexOutOfBoundsException, which
                    // stops loading and returns the cards read so far.
                    float coef = DatabaseManager.getInstance(DatabaseManager.configKey).evaluateFormula(1f, rsHG.getString("Formule")).floatValue();
                    ((List) rc.get(numCarteArduino)).add(
                            new NumberedImpulseSeries(rsHG.getInt("IdPointMes"),
                            rsHG.getString("LettreTable").toUpperCase().substring(0, 1),
                            1, coef,
                            rsHG.getBoolean("AffichageTempsReel"),
                            rsHG.getString("TypeEntree").toLowerCase().charAt(0),
                            rsHG.getInt("NumEntree")));

                } else {
                    // Unknown task types are logged and skipped; the card's list remains.
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "Je ne reconnait pas le type de tache demandée " + rsHG.getString("TypeTache") + " dans la table pointmes_arduino");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }


    /* Recupere la liste des points de comptage actifs configurés en wmbus */
    static List loadWmbusPoints() {
        // Builds one RadioPoint per active pointmes_WMBUS row, keyed by its IdModule, with the
        // coefficient taken from the formula at X = 1 and the final flag always true.
        List rc;

        String q = "SELECT IdModule , IdPointMes , Formule , LettreTable "
                + " FROM pointmes_WMBUS W JOIN pointmes P USING (IdPointMes)"
                + " JOIN tbltypedonnees T USING (IdTypeDonnee) "
                + " WHERE P.Actif = 1";

        rc = new LinkedList();

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {
                float coef = DatabaseManager.getInstance(DatabaseManager.configKey).evaluateFormula(1f, rsHG.getString("Formule")).floatValue();
                rc.add(new RadioPoint(
                        rsHG.getInt("IdPointMes"),
                        rsHG.getString("LettreTable"),
                        1,
                        coef,
                        rsHG.getInt("IdModule"),
                        true));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }



    /* Recupere la liste des points de comptage actifs configurés en radio */
    static List loadRadioPoints() {
        // Returns a single mixed list: StubSeries for "lecture" rows and RadioPoint for "interval"
        // rows; other task types are logged and skipped.
        List rc = new LinkedList();

        String q = "SELECT M.IdPointMes , LettreTable , TypeTache ,"
                + " numeroModule, IndexValeur , Formule , AffichageTempsReel "
                + " FROM `pointmes_radio` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes "
                + " AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";

        ResultSet rsHG = null;
        Statement stmt = null;
        Connection conn = null;

        try {
            conn = DatabaseManager.getInstance(DatabaseManager.configKey).openConnection();
            stmt = conn.createStatement();

            rsHG = stmt.executeQuery(q);
            while (rsHG.next()) {

                if (rsHG.getString("TypeTache").equalsIgnoreCase("lecture")) {
                    StubSeries s = new StubSeries(
                            rsHG.getInt("IdPointMes"),
                            1,
                            rsHG.getBoolean("AffichageTempsReel"),
                            rsHG.getString("LettreTable"),
                            rsHG.getString("Formule"));
                    // For reading rows, numeroModule is read as a long and passed to setTimestamp.
                    s.setTimestamp(rsHG.getLong("numeroModule"));
                    rc.add(s);
                } else if (rsHG.getString("TypeTache").equalsIgnoreCase("interval")) {
                    // For interval rows, numeroModule is read as an int and becomes the RadioPoint
                    // module id, with the coefficient from the formula at X = 1.
                    float coef = DatabaseManager.getInstance(DatabaseManager.configKey).evaluateFormula(1f, rsHG.getString("Formule")).floatValue();
                    rc.add(
                            new RadioPoint(
                            rsHG.getInt("IdPointMes"),
                            rsHG.getString("LettreTable"),
                            1,
                            coef,
                            rsHG.getInt("numeroModule"),true) );

                } else {
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "Je ne reconnait pas le type de tache demandée " + rsHG.getString("TypeTache") + " dans la table pointmes_arduino");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(q);
            System.exit(1);
        } catch (Exception ex) {
            System.out.println(q);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } finally {
            DatabaseManager.getInstance(DatabaseManager.configKey).closeResultSet(rsHG);
            DatabaseManager.getInstance(DatabaseManager.configKey).closeStatement(stmt);
            closeConnection(conn);
        }
        return rc;
    }


    /* Recherche le point zigbee dont l'adresse MAC contient celle de l'emetteur donné */
    ZigbeePoint findZigbeePoint(long transmitterMAC) {
        // The MAC is rendered by Long.toHexString in lower case without leading zeros and matched
        // as a substring. For example 0x0013A200 becomes "13a200", which matches any stored MAC
        // containing it. The first returned row wins, and null means no match or an error.
        String queryString = "SELECT IdPointMes, MAC, RatioC "
                + " FROM PointMes_zigbee "
                + " where MAC LIKE \"%" + Long.toHexString(transmitterMAC) + "%\" ";

        ResultSet rs = null;
        ZigbeePoint rc = null;
        try {
            Statement q = createStatement();
            rs = q.executeQuery(queryString);
            if (rs.next()) {
                rc = new ZigbeePoint(
                        rs.getInt("IdPointMes"),
                        1,
                        rs.getFloat("RatioC"),
                        transmitterMAC, false);
            }
            q.close();
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(queryString);
            return rc;
        } catch (Exception ex) {
            System.out.println(queryString);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return rc;
        } finally {
            closeResultSet(rs);
        }
        return rc;
    }


    // rejoue les trames radio enregistrees depuis startAtTime sur le point donné
    public synchronized  void readRadioFrames(int id, int moduleId, long startAtTime, RadioPoint target) {

        ResultSet rs = null;

        // DateTime has second precision, so a start of 10:15:30.750 becomes '10:15:30' and frames
        // from 10:15:30.000 onward are replayed. Rows come in chronological order, at most 100000
        // per call.
        String queryString = "SELECT * FROM historique_trameRadio "
                + " where IdPointMes = " + id
                + " AND DateTime >= '" + dateFormat.format(new Date(startAtTime)) + "' "
                + " ORDER BY DateTime ASC , millisecond ASC LIMIT 100000";

        try {
            Statement q = createStatement();
            // Without a connection nothing is replayed and the target is left untouched.
            if (q != null) {
                rs = q.executeQuery(queryString);

                while (rs.next()) {
                    Date d = dateFormat.parse(rs.getString("DateTime"));
                    // The stored millisecond is added back to the second-precision DateTime; for
                    // example 10:15:30 with millisecond 250 gives 10:15:30.250.
                    Date timestamp = new Date(d.getTime() + rs.getInt("millisecond"));
                    // colonnes 4 a 14 : contenu de la trame
                    ArrayList counterImpulses = new ArrayList();
                    // JDBC columns are 1-based: indexes 4 to 14 inclusive give the eleven integers
                    // of the frame.
                    for (int i = 4; i <= 14; i++) {
                        counterImpulses.add(rs.getInt(i));
                    }
                    ImpulseFrame f = new ImpulseFrame(timestamp, counterImpulses);
                    // A frame from another transmitter is reported and skipped. A frame failing
                    // its CRC is skipped silently, so only checked frames reach target, in time
                    // order.
                    if (f.getTransmitterId() != moduleId) {
                        System.out.println("Erreur : les numéros de modules ne correspondent pas " + f.getTransmitterId() + " != " + moduleId);
                        f = null;
                    } else if(f.checkCrc()) {
                        target.processFrame(f);
                    }
                }

                q.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(queryString);
        } catch (Exception ex) {
            System.out.println(queryString);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        }
    }
    

    // retourne la derniere trame de données recues avec un module
    public synchronized  ImpulseFrame getLastFrame(int id, int moduleId) {
        ResultSet rs = null;
        ImpulseFrame rc = null;
        // Only the single newest row for the point is considered; if it belongs to another module
        // or fails the CRC, null is returned without looking at older frames.
        String queryString = "SELECT * FROM historique_trameRadio "
                + " where IdPointMes = " + id
                + " ORDER BY DateTime DESC , millisecond DESC LIMIT 1";

        try {
            Statement q = createStatement();
            rs = q.executeQuery(queryString);

            if (rs.next()) {
                Date d = dateFormat.parse(rs.getString("DateTime"));
                Date timestamp = new Date(d.getTime() + rs.getInt("millisecond"));

                // colonnes 4 a 14 : contenu de la trame
                ArrayList counterImpulses = new ArrayList();
                for (int i = 4; i <= 14; i++) {
                    counterImpulses.add(rs.getInt(i));
                }
                rc = new ImpulseFrame(timestamp, counterImpulses);
                if (rc.getTransmitterId() != moduleId || !rc.checkCrc()) {
                    rc = null;
                }

            }
            q.close();
            // Returning inside try still runs the finally block, which closes the result set.
            return rc;
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(queryString);
            return rc;
        } catch (Exception ex) {
            System.out.println(queryString);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            return rc;
        } finally {
            closeResultSet(rs);
        }
    }

    // Remplit un objet EnergyProfile avec les données correspondantes au point id id
    public void loadEnergyProfile(EnergyProfile p) {
        ResultSet rs = null;
        // Columns are read by position (2 to 5 as value, count, coefficient and second value), so
        // the column order of profil_energie matters. With no matching row the profile is left as
        // it was.
        String queryString = "Select * FROM profil_energie WHERE idPointMes = " + p.getId();
        try {
            Statement q = createStatement();
            if (q == null) {
                return; // pas de connexion : le profil reste tel quel
            }
            rs = q.executeQuery(queryString);
            if (rs.next()) {
                p.setValue(rs.getDouble(2));
                p.setCount(rs.getInt(3));
                p.setCoefficient(rs.getFloat(4));
                p.setSecondValue(rs.getDouble(5));
            }
            q.close();
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            Logger.getLogger("org.torlavel").info(queryString);
        } finally {
            closeResultSet(rs);
        }
    }

    /**
     * Purge les anciennes données des tables 1s et 10m
     */
    private void purgeOldData() {
        // Only the data instance purges, and at most once per cleanupInterval. The DELETEs are
        // only enqueued, so they run on a later flushQueue pass.
        if( name.equalsIgnoreCase(DatabaseManager.dataKey)
            && lastCleanupTime + cleanupInterval < System.currentTimeMillis()){
            
            // on supprime les anciennes donnees enregistrees à intervalles reguliers
            String tables[] = {"P","V"};
            // Expands to the tables P1s, P10m, V1s and V10m.
            for(String t:tables){
                // The 1 s tables keep only the last hour.
                enqueue("DELETE FROM " + t + "1s " +
                        " WHERE DateTime < DATE_SUB( NOW() , INTERVAL 1 HOUR )");
                
                // The 10 min tables keep five weeks; LIMIT 5000 caps each pass, so a larger
                // backlog shrinks by up to 5000 rows per table every 10 minutes.
                enqueue("DELETE FROM " + t + "10m " +
                        " WHERE DateTime < NOW() - INTERVAL 5 WEEK LIMIT 5000");
            }
            // Stamped after enqueueing, so the next purge comes no sooner than cleanupInterval
            // after this one.
            lastCleanupTime = System.currentTimeMillis();
        }
    }

    /**
     * 
     * @param curve : la table à modifier
     * @param id : l'id de la série dans cette table
     * @param time : la date d'enregistrement
     * @param v : la valeur
     */
    public void insertValue(String curve, int id, long time, float v) {
        // REPLACE overwrites any existing row that conflicts on a unique key. The time is written
        // to the second and the value through float-to-string conversion, and the insert is
        // flushed at once on the caller's thread.
        enqueueAndFlush("REPLACE INTO " + curve + " (IdPointMes,DateTime,T) " +
                 "VALUES ( " + id + " , '" + dateFormat.format(new Date(time)) + "'," + v + ")");
    }

    /**
     * Ajoute la requête SQL donnée en parametre dans la file d'attente des requêtes
     * puis déclenche le traitement de la liste si une connection est disponible.
     * @param query la requête sql à ajouter
     */
    synchronized private void enqueueAndFlush(String query) {
        // The query is queued first, so it is kept for the run loop even when no connection is
        // available.
        enqueue(query);
        // This statement only probes for a connection: flushQueue creates its own, and the probe
        // is closed afterwards. Both methods take this instance's lock, which Java lets the same
        // thread reenter.
        Statement s = createStatement();
        if (s != null) {
            flushQueue();
            try {
                s.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, " Erreur lors de la fermeture d'un statement ...", ex);
            }
        }
    }

    /**
     * Empile la requête donnée en parametre dans la file d'attente des requêtes à executer
     * @param s : La requête sql à exectuter dans le thread
     */
    void enqueue(String s) {
        // Not synchronized, and duplicates are checked only against the head of the queue. For
        // example, with [A, B] queued, adding A is dropped but adding B gives [A, B, B].
        try {
            if (pendingStatements.size() > 0) {
                // pas de doublon avec la premiere requete en attente
                if ((!((String) pendingStatements.get(0)).equals(s))) {
                    pendingStatements.add(s);
                }

            } else {
                pendingStatements.add(s);
            }

        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            // The head can be removed by the flushing thread between the size check and get(0);
            // the query is then appended as though the queue were empty.
            pendingStatements.add(s);
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            pendingStatements.add(s);
        }
    }

    /**
     * vide la liste des requetes de types inserts
     * et réalise tous les travaux en attentes
     */
    synchronized void flushQueue() {
        // Holds the last attempted query for the error messages; it stays "NA" if the failure
        // happens before any query is read.
        String q = "NA";
        // Repeats until the queue is empty. While no connection can be obtained, each pass waits
        // through the retries of openConnection, holding the instance lock.
        while (pendingStatements.size() > 0) {
            Statement s = null;
            try {
                s = createStatement();
                if (s != null) {
                    while (pendingStatements.size() > 0) {
                        q = (String) pendingStatements.get(0);
                        // The query is removed only after executeUpdate succeeds, so the catch
                        // branches know the failing query is still at index 0.
                        s.executeUpdate(q);
                        pendingStatements.remove(0);
                    }
                    s.close();
                }
            } catch (MySQLSyntaxErrorException ex) {
                // la requete fautive est retiree de la file
                pendingStatements.remove(0);
                // Caught before the generic SQLException branch because it is a subclass: a syntax
                // error can never succeed, so the query was dropped rather than retried.
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + q + ". Elle passe à la trappe.", ex);
            } catch (SQLException ex) {
                // connexion perdue ou verrou en attente : la requete reste en tete de file et sera rejouee
                if (!(ex instanceof SQLTransientException || ex instanceof SQLRecoverableException || ex instanceof SQLNonTransientConnectionException)) {
                    // Transient, recoverable and connection exceptions keep the query at the head
                    // for another attempt; any other SQL error discards it.
                    pendingStatements.remove(0);
                }
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + q, ex);
            } catch (Exception ex) {
                // Any non-SQL failure also discards the head query so the loop can move on.
                pendingStatements.remove(0);
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + q, ex);
            } finally {
                // Runs even after the close in the try block; closing a Statement that is already
                // closed has no effect under JDBC.
                closeStatement(s);
            }
        }
    }

    /**
     * evalue la formule mathematique donnee pour la variable X donnée 
     * @param x la valeur de la variable
     * @param formula la formule, en syntaxe SQL
     * @return le resultat, ou -1 en cas d'echec
     */
    Double evaluateFormula(float x, String formula) {
        // The result is computed by the server, not in Java: every X or x is replaced by the
        // value. For example "X*0.01" with x = 1 becomes "SELECT 1.0*0.01 as res", which gives
        // 0.01. It returns -1 on an SQL error or no row, and a null formula or missing connection
        // throws past this method.
        double result = -1;
        ResultSet rs = null;

        // remplacement de x qui peut etre majuscule !
        String modifiedForm = formula.replaceAll("[X|x]", Float.toString(x));

        try {
            Statement q = createStatement();
            String queryString = "SELECT " + modifiedForm + " as res";

            rs = q.executeQuery(queryString);
            if (rs.next()) {
                return rs.getDouble("res");
            }

            q.close();
        } catch (SQLException ex) {
            System.out.println("Problème lors de l'execution de la requète : " + modifiedForm);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Boucle de traitement
     */
    @Override
    public void run() {
        // la boucle ne s'arrete qu'apres un appel à la methode stop
        while (running) {


            // Flushing comes before purging, so purge statements enqueued in this pass run on the
            // next pass, about 500 ms later.
            flushQueue();
            purgeOldData();

            try {
                // The 500 ms pause sets the delay between the moment a query is enqueued and the
                // moment it is executed.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(DatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // After stop, one last flush runs so queued statements are not lost before the connection
        // closes.
        if (pendingStatements.size() > 0) {
            flushQueue();
            purgeOldData();
        }
        // Closes the shared connection once the thread ends.
        if(connection!=null){
            try {
                connection.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }
}
