/*
 * Wraps MySQL access for measurement points. It keeps one instance per type key, "data" and
 * "config", in a static map. setParametresConnexion registers an instance and starts a thread on
 * it. That thread's run() loop drains a queue of update statements every 500 ms and, for the data
 * instance, queues periodic purges of old rows. Instance read methods share one cached connection
 * through getConnection/createStatement. The static loaders instead open a separate connection
 * from the config instance for each call and close it in finally. They turn each Formule into a
 * ratio by evaluating it through a SQL SELECT. The config instance must be registered before any
 * loader or formula evaluation runs, because getInstance returns null for an unknown key.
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

public class Db implements Runnable {

    /**
     * One formatter serves both to build datetime literals for SQL and to parse DateTime strings
     * read back. Its pattern matches MySQL's datetime text form.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String login;
    String password;
    String nomBase;
    String nomServeur;
    /**
     * Keyed by the type string. Registering the same key again puts a new instance in place of the
     * old entry.
     */
    private static HashMap<String, Db> instances = new HashMap<>();
    /**
     * TYPE_DATA is compared case-insensitively, both in setParametresConnexion and in the purge,
     * to decide which instance gets the lastIndex table and the purges.
     */
    public static String TYPE_DATA = "data";
    public static String TYPE_CONFIG = "config";
    /**
     * Set once at construction. Only a value equal (ignoring case) to TYPE_DATA enables purging.
     */
    protected String type;

    private Db() {
    }

    /**
     * The parameter order here is (type, login, password, nomBase, nomServeur).
     * setParametresConnexion takes (type, serveur, nomBase, login, password) and reorders them
     * when calling this constructor.
     */
    private Db(String type, String login, String password, String nomBase, String nomServeur) {
        this.type = type;
        this.login = login;
        this.password = password;
        this.nomBase = nomBase;
        this.nomServeur = nomServeur;
    }

    /**
     * No connection is opened here; the first statement that needs one opens it. For the data type
     * the CREATE TABLE is queued before the thread starts, so it is the first statement the thread
     * executes. Because the table uses the MEMORY engine, its rows do not survive a MySQL server
     * restart.
     */
    public static void setParametresConnexion(String type, String serveur, String nomBase, String login, String password) {
        instances.put(type, new Db(type, login, password, nomBase, serveur));
        if (type.equalsIgnoreCase(TYPE_DATA)) {
            instances.get(type).addRequeteEnAttente("CREATE TABLE IF NOT EXISTS `lastIndex` ("
                    + "  `IdPointMes` int(8) NOT NULL,"
                    + "  `Variable` varchar(128) COLLATE utf8_unicode_ci NOT NULL,"
                    + "  `Valeur` varchar(128) COLLATE utf8_unicode_ci NOT NULL,"
                    + "  `DateTime` datetime NOT NULL,"
                    + "  PRIMARY KEY (`IdPointMes`,`Variable`)"
                    + ") ENGINE=MEMORY DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;");
        }
        // Each call starts a new thread running run(). That thread keeps looping until arreter()
        // is called on this instance.
        new Thread(instances.get(type)).start();
    }

    /**
     * Returns null for a key that was never registered. Callers that chain a method onto the
     * result then fail with a NullPointerException.
     */
    public static synchronized Db getInstance(String type) {
        if (instances.containsKey(type)) {
            return instances.get(type);
        } else {
            return null;
        }
    }

    /**
     * Used only to timestamp the connection warning message.
     */
    static String formatDate(long time) {
        return sdf.format(new Date(time));
    }
    /**
     * The shared connection, reused by createStatement and replaced by getConnection when it is
     * closed or invalid. run() closes it once the loop stops.
     */
    Connection connexion;

    /**
     * Makes up to five attempts and returns null if all of them fail. nbEssai starts at 5 and is
     * post-decremented in the loop test, so the attempts see 4, 3, 2, 1, 0. Only a "could not
     * create connection" failure waits 20 s; other failures retry at once. The worst case is
     * therefore about 100 s spent sleeping before null is returned.
     */
    private Connection createConnexion() {
        Connection c = null;
        int nbEssai = 5;
        while (c == null && nbEssai-- > 0) {
            try {
                // Loads the driver class so DriverManager can resolve the jdbc:mysql URL. A
                // missing class is logged and the next attempt follows without any wait.
                Class.forName("com.mysql.jdbc.Driver");
                Properties props = new Properties();
                props.setProperty("user", this.login);
                props.setProperty("password", this.password);
                // autoReconnect asks the driver itself to re-establish dropped connections, on top
                // of the validity check in getConnection.
                props.setProperty("autoReconnect", "true");
                c = DriverManager.getConnection("jdbc:mysql://" + this.nomServeur + "/" + this.nomBase, props);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            } catch (MySQLNonTransientConnectionException ex) {
                if (ex.getMessage().contains("Could not create connection to database server")) {
                    int nbSecondes = 20;
                    // Argument {4} is the number of attempts still left after this one, not the
                    // attempt number.
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "{0} : Impossible de se connecter au serveur {1}/{2}. On attends {3}s, essai {4}",
                            new Object[]{formatDate(System.currentTimeMillis()), this.nomServeur, this.nomBase, nbSecondes, nbEssai});
                    try {
                        // 20 s × 1000 = 20000 ms. An interrupt only cuts this wait short; the
                        // retry loop still continues.
                        Thread.sleep(nbSecondes * 1000);
                    } catch (InterruptedException ex1) {
                        Logger.getLogger(Db.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
                Logger.getLogger("org.torlavel").info(ex.getSQLState());
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "Error code : {0}", ex.getErrorCode());
            }
        }
        return c;
    }

    /**
     * Reuses the cached connection while it is open and answers isValid within 5 seconds;
     * otherwise it asks createConnexion for a new one. The result can be null when all five
     * attempts fail, and that null is also cached, so the next call tries again.
     */
    private Connection getConnection() {
        if (this.connexion == null) {
            this.connexion = this.createConnexion();
        } else {
            try {
                if (this.connexion.isClosed()) {
                    this.connexion = this.createConnexion();
                } else if (!this.connexion.isValid(5)) {
                    this.connexion = this.createConnexion();
                }
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
                this.connexion = this.createConnexion();
            }
        }
        return this.connexion;
    }

    /**
     * Returns null when no connection can be obtained or the statement cannot be created. Callers
     * such as getVxm, processAllTrameRadioFrom, chercheModel and traiteRequetesEnAttente test for
     * that.
     */
    public Statement createStatement() {
        Statement s = null;
        try {
            Connection c = getConnection();
            if (c != null) {
                s = c.createStatement();
            }
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        }
        return s;
    }

    /**
     * Null-safe close. A failure is logged and swallowed, so cleanup in a finally block never
     * throws an SQLException.
     */
    private void fermer(ResultSet r) {
        if (r != null) {
            try {
                r.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Static because it closes the per-call connections from createConnexion used by the static
     * loaders, not the shared connection.
     */
    private static void fermer(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Public null-safe close for statements. The static loaders call it through the config
     * instance.
     */
    public void fermer(Statement r) {
        if (r != null) {
            try {
                r.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The run loop checks the flag once per iteration. Stopping therefore takes effect after the
     * current drain and at most one 500 ms sleep.
     */
    public void arreter() {
        running = false;
    }

    /**
     * Returns true as soon as one active point has a row in pointmes_arduino or pointmes_fm200;
     * LIMIT 1 suffices since only existence matters. Any error leaves the result false. Being
     * synchronized, it does not run alongside the other synchronized methods of this instance,
     * which share the same connection.
     */
    public synchronized boolean isPresenceArduinoOUFM200() {
        boolean res = false;
        ResultSet resultat = null;
        try {
            Statement s = createStatement();
            String sql = "SELECT * "
                    + " FROM pointmes P "
                    + "LEFT JOIN pointmes_arduino A ON ( P.IdPointMes = A.IdPointMes  )  "
                    + "LEFT JOIN pointmes_fm200 F ON ( P.IdPointMes = F.IdPointMes  )  "
                    + "WHERE P.Actif = 1 "
                    + "AND ( A.IdPointMes IS NOT NULL OR F.IdPointMes IS NOT NULL ) "
                    + "LIMIT 1";
            resultat = s.executeQuery(sql);
            if (resultat.next()) {
                res = true;
            }
            // The statement is closed only on success. The result set is always closed in finally.
            s.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
        }
        return res;
    }

    // renvoie vrai si aucun point actif n'est sans carte arduino
    public synchronized boolean isPresenceArduinoUniquement() {
        // Starts true and stays true on any error. The LEFT JOIN makes NumCarte null both for
        // active points with no arduino row and for rows whose NumCarte is null. Any such row
        // flips the result to false.
        boolean res = true;
        ResultSet resultat = null;
        try {
            Statement s = createStatement();
            String sql = "SELECT P.IdPointMes "
                    + "FROM pointmes P "
                    + "LEFT JOIN pointmes_arduino A ON ( P.IdPointMes = A.IdPointMes  )"
                    + " WHERE P.Actif = 1 "
                    + "AND NumCarte IS NULL";
            resultat = s.executeQuery(sql);
            while (resultat.next()) {
                res = false;
            }
            s.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
        }
        return res;
    }

    /**
     * Returns the latest nbValeurs values of column V for one point, keyed by epoch milliseconds.
     * The TreeMap sorts the keys, so the result comes out oldest first. For example, with
     * nbValeurs = 3 the three newest rows are fetched in DESC order and then iterated ascending.
     * Two rows with the same DateTime collapse into one entry; the row read later wins.
     */
    public synchronized TreeMap<Long, Float> getVxm(String nomTable, String V, int IdPointMes, int nbValeurs) {
        TreeMap<Long, Float> t = new TreeMap<Long, Float>();
        ResultSet resultat = null;
        try {
            // The upper bound is the current time, formatted when the call is made, so rows dated
            // in the future are excluded.
            String sql = "SELECT DateTime," + V + " FROM " + nomTable + " where DateTime <= '" + sdf.format(new Date()) + "' AND IdPointMes = " + IdPointMes + " ORDER BY DateTime DESC Limit " + nbValeurs;
            Statement s = createStatement();
            // Waits in 60 s steps for as long as no statement can be obtained. Since the method is
            // synchronized, this also holds up every other synchronized call on this instance,
            // including the queue drain.
            while (s == null) {
                Logger.getLogger("org.torlavel").log(Level.WARNING, "Je n''arrive pas à recuperer les données dans la table {0}. J''attends 60 secs.", nomTable);
                Thread.sleep(60000);
                s = createStatement();
            }
            resultat = s.executeQuery(sql);
            while (resultat.next()) {
                t.put(sdf.parse(resultat.getString(1)).getTime(), resultat.getFloat(2));
            }
            s.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
        }
        return t;
    }

    /**
     * Opens its own connection on this instance rather than using the shared one. Each Formule is
     * evaluated with X = 1 through the config instance. For example, "X*2.5" becomes "1.0*2.5",
     * giving a ratio of 2.5.
     */
    List<PxsFM200fdl> getVxsFM200() {
        List<PxsFM200fdl> l = new LinkedList<PxsFM200fdl>();
        String sql = "SELECT M.IdPointMes , LettreTable , Formule , AffichageTempsReel "
                + " FROM `pointmes_fm200` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes  "
                + "AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            c = this.createConnexion();
            // If createConnexion gave up and returned null, this line throws NullPointerException.
            // The generic catch takes it, and an empty list is returned.
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {
                float ratioC = 1f;
                // ConfigDB
                ratioC = getInstance(TYPE_CONFIG).calculValeureFormule(ratioC, resultat.getString("Formule")).floatValue();
                l.add(new PxsFM200fdl(resultat.getInt("IdPointMes"), 1, ratioC, resultat.getBoolean("AffichageTempsReel")));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
            fermer(stat);
            fermer(c);
        }
        return l;
    }

    /**
     * Builds a Variable → Valeur map from the fludiabox table. The table name carries its schema,
     * so the query works whichever base the config connection points at. If a Variable appears
     * more than once, the last row read wins. The config connection is used whichever instance
     * this is called on.
     */
    public HashMap<String, String> getProprietes() {
        HashMap<String, String> res = new HashMap<String, String>();
        String sql = "SELECT Variable ,\tValeur "
                + " FROM TempsReel_Config.fludiabox";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);

            while (resultat.next()) {

                res.put(resultat.getString("Variable"), resultat.getString("Valeur"));
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            // The config instance's close helpers are used here, although the null-safe close does
            // not depend on the instance.
            Db.getInstance(TYPE_CONFIG).fermer(resultat);
            Db.getInstance(TYPE_CONFIG).fermer(stat);
            fermer(c);
        }
        return res;
    }

    /**
     * Collects the ids of active, displayed points that have an energy profile with Coefficient >
     * 0. DISTINCT removes the repeats that a point with several profile rows would produce. In
     * MySQL, && is a synonym for AND.
     */
    static List<Integer> getIdPmAffichesQuiOntBesoinDesPrevisions() {
        List<Integer> l = new ArrayList<Integer>();
        String sql = "SELECT distinct P.IdPointMes  "
                + "FROM pointmes P , profil_energie e "
                + " WHERE P.IdPointMes = e.IdPointMes "
                + " AND P.Actif = 1 "
                + "&& AffichageTempsReel = 1 "
                + "AND Coefficient > 0 ";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {
                l.add(resultat.getInt(1));
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            Db.getInstance(TYPE_CONFIG).fermer(resultat);
            Db.getInstance(TYPE_CONFIG).fermer(stat);
            fermer(c);
        }

        return l;
    }

    /**
     * Maps each active point id to an IdPointMes built from its data type. AffichageTempsReel is
     * turned into a boolean by comparing it with 1. The result is a HashMap, so the ORDER BY does
     * not carry into its iteration order.
     */
    static Map<Integer, IdPointMes> getListeIdPointMes() {
        HashMap result = new HashMap<Integer, IdPointMes>();
        String sql = "SELECT IdPointMes , TypeEquipement , RapportT , LettreTable , AffichageTempsReel "
                + " FROM pointmes P JOIN tbltypedonnees T "
                + "USING ( IdTypeDonnee ) "
                + "WHERE P.Actif = 1 "
                + " ORDER BY TypeEquipement DESC , `P`.`IdTypeDonnee` ASC";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {
                result.put(resultat.getInt("IdPointMes"),
                        new IdPointMes(resultat.getInt("IdPointMes"),
                        resultat.getString("TypeEquipement"),
                        resultat.getFloat("RapportT"),
                        resultat.getString("LettreTable"),
                        resultat.getInt("AffichageTempsReel") == 1));
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            Db.getInstance(TYPE_CONFIG).fermer(resultat);
            Db.getInstance(TYPE_CONFIG).fermer(stat);
            fermer(c);
        }

        return result;
    }

    /**
     * Groups active arduino points by card number. A "lecture" task gives a VxsLectureAnalogique,
     * which keeps the formula text. An "interval" task gives a VxsArduino with a ratio computed
     * from the formula at X = 1. A null NumCarte is read by getInt as 0, so such rows fall under
     * card 0.
     */
    static HashMap<Integer, List<Vxs>> getVxsArduino() {
        HashMap<Integer, List<Vxs>> listeVxsParCarte = new HashMap<Integer, List<Vxs>>();
        String sql = "SELECT M.IdPointMes , LettreTable , TypeTache , TypeEntree , NumCarte , NumEntree , Formule , AffichageTempsReel "
                + " FROM `pointmes_arduino` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes  "
                + "AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {
                int numCarte = resultat.getInt("NumCarte");
                // The card's list is created before the task type is checked. A card whose rows
                // all have unknown task types therefore still appears, with an empty list.
                if (!listeVxsParCarte.containsKey(numCarte)) {
                    listeVxsParCarte.put(numCarte, new LinkedList<Vxs>());
                }
                if (resultat.getString("TypeTache").equalsIgnoreCase("lecture")) {
                    VxsLectureAnalogique v = new VxsLectureAnalogique(resultat.getInt("IdPointMes"),
                            1, resultat.getBoolean("AffichageTempsReel"), resultat.getString("LettreTable"),
                            resultat.getString("Formule"));
                    v.setNumEntree(resultat.getInt("NumEntree"));
                    listeVxsParCarte.get(numCarte).add(v);
                } else if (resultat.getString("TypeTache").equalsIgnoreCase("interval")) {
                    float ratioC = 1f;
                    ratioC = getInstance(TYPE_CONFIG).calculValeureFormule(ratioC, resultat.getString("Formule")).floatValue();
                    // Only the first letter of LettreTable (upper-cased) and the first character
                    // of TypeEntree (lower-cased) are passed on. An empty string here throws in
                    // the generic catch, which ends the loop and returns the cards gathered so
                    // far.
                    listeVxsParCarte.get(numCarte).add(new VxsArduino(resultat.getInt("IdPointMes")
                            , resultat.getString("LettreTable").toUpperCase().substring(0, 1)
                            , 1, ratioC,
                            resultat.getBoolean("AffichageTempsReel"),
                            resultat.getString("TypeEntree").toLowerCase().charAt(0),
                            resultat.getInt("NumEntree")));
                } else {
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "Je ne reconnait pas le type de tache demandée " + resultat.getString("TypeTache") + " dans la table pointmes_arduino");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            Db.getInstance(TYPE_CONFIG).fermer(resultat);
            Db.getInstance(TYPE_CONFIG).fermer(stat);
            fermer(c);
        }

        return listeVxsParCarte;
    }
    // renvoie toutes les conf de mesures paramétrées dans :
    //  * pointmes_WMBUS, avec les types de données des points de la table pointmes

    static List<VxsImpulsionsRadio> getVxsWMBus() {
        // The LEFT JOIN on the data-type table and ifnull give a default letter 'P' when a point
        // has no matching type. Inactive points are filtered out through the inner join on
        // pointmes.
        String sql = "SELECT IdModule , IdPointMes , Formule , ifnull( LettreTable , 'P' ) as LettreTable "
                + " FROM pointmes_WMBUS W JOIN pointmes P USING (IdPointMes) "
                + "LEFT JOIN tbltypedonnees T USING (IdTypeDonnee) "
                + " WHERE P.Actif = 1";
        LinkedList<VxsImpulsionsRadio> l = new LinkedList<VxsImpulsionsRadio>();
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(Db.TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {
                float ratioC = 1f;
                ratioC = getInstance(TYPE_CONFIG).calculValeureFormule(ratioC, resultat.getString("Formule")).floatValue();
                // Every WMBus point is built with its display flag forced to true, and IdModule
                // serves as the module number. The ratio is the Formule evaluated at X = 1.
                VxsImpulsionsRadio v = new VxsImpulsionsRadio(resultat.getInt("IdPointMes"),
                        resultat.getString("LettreTable"),
                        1,
                        ratioC,
                        resultat.getInt("IdModule"),
                        true);
                l.add(v);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            Db.getInstance(Db.TYPE_CONFIG).fermer(resultat);
            Db.getInstance(Db.TYPE_CONFIG).fermer(stat);
            fermer(c);
        }
        return l;
    }

    /**
     * Returns one flat list rather than grouping by module. "lecture" rows read numeroModule as a
     * long. "interval" rows read the same column as an int and get a ratio from the formula at X =
     * 1. Rows with any other TypeTache are logged and skipped.
     */
    static List<Vxs> getVxsRadio() {
        List<Vxs> l = new LinkedList<Vxs>();

        String sql = "SELECT M.IdPointMes , LettreTable , TypeTache , numeroModule, IndexValeur , Formule , AffichageTempsReel "
                + " FROM `pointmes_radio` M, pointmes P, tbltypedonnees T "
                + " WHERE P.IdPointMes = M.IdPointMes  "
                + "AND T.IdTypeDonnee = P.IdTypeDonnee AND P.Actif = 1 "
                + " ORDER BY `P`.`IdTypeDonnee` ASC";
        ResultSet resultat = null;
        Statement stat = null;
        Connection c = null;
        try {
            // ConfigDB
            c = Db.getInstance(TYPE_CONFIG).createConnexion();
            stat = c.createStatement();
            resultat = stat.executeQuery(sql);
            while (resultat.next()) {

                if (resultat.getString("TypeTache").equalsIgnoreCase("lecture")) {
                    VxsLectureAnalogiqueRadio v = new VxsLectureAnalogiqueRadio(resultat.getInt("IdPointMes"),
                            1, resultat.getBoolean("AffichageTempsReel"), resultat.getString("LettreTable"),
                            resultat.getString("Formule"));
                    v.setNumeroModule(resultat.getLong("numeroModule"));
                    l.add(v);
                } else if (resultat.getString("TypeTache").equalsIgnoreCase("interval")) {
                    float ratioC = 1f;
                    ratioC = getInstance(TYPE_CONFIG).calculValeureFormule(ratioC, resultat.getString("Formule")).floatValue();
                    VxsImpulsionsRadio v = new VxsImpulsionsRadio(resultat.getInt("IdPointMes"),
                            resultat.getString("LettreTable"),
                            1,
                            ratioC,
                            resultat.getInt("numeroModule"),
                            true);
                    l.add(v);

                } else {
                    Logger.getLogger("org.torlavel").log(Level.WARNING, "Je ne reconnait pas le type de tache demandée " + resultat.getString("TypeTache") + " dans la table pointmes_arduino");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
            System.exit(1);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            Db.getInstance(TYPE_CONFIG).fermer(resultat);
            Db.getInstance(TYPE_CONFIG).fermer(stat);
            fermer(c);
        }

        return l;
    }
// renvoie le point zigbee dont l'adresse MAC contient le numéro de module

    PxsRadioZigbee getPxsRadioZigbee(long numModule) {
        String sql = "SELECT IdPointMes, MAC, RatioC "
                + " FROM PointMes_zigbee "
                + " where MAC LIKE \"%" + Long.toHexString(numModule) + "%\" ";
        ResultSet resultat = null;
        PxsRadioZigbee p = null;
        try {
            Statement s = createStatement();
            resultat = s.executeQuery(sql);

            if (resultat.next()) {
                p = new PxsRadioZigbee(resultat.getInt("IdPointMes"),
                        1,
                        resultat.getFloat("RatioC"),
                        numModule, false);
            }
            s.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
        }
        return p;
    }

    /**
     * Replays stored frames of one point from dFrom onward, in time order, into vxs.processTrame,
     * capped at 100000 rows. Frames from another transmitter are reported and skipped. Frames
     * failing the CRC test are skipped silently. Nothing is processed when no statement can be
     * obtained.
     */
    public synchronized void processAllTrameRadioFrom(int IdPointMes, int numeroModule, long dFrom, VxsImpulsionsRadio vxs) {
        ResultSet resultat = null;
        TrameRadioRT t = null;
        String sql = "SELECT * FROM historique_trameRadio  where IdPointMes = " + IdPointMes
                + " AND DateTime >= '" + sdf.format(new Date(dFrom)) + "' "
                + " ORDER BY DateTime ASC , millisecond ASC LIMIT 100000";
        try {
            Statement ss = createStatement();
            if (ss != null) {
                resultat = ss.executeQuery(sql);

                while (resultat.next()) {
                    // DateTime holds whole seconds; the separate millisecond column restores the
                    // sub-second part. For example, 250 in that column gives the parsed time plus
                    // 250 ms.
                    Date d = sdf.parse(resultat.getString("DateTime"));
                    Date d2 = new Date(d.getTime() + resultat.getInt("millisecond"));
                    ArrayList<Integer> li = new ArrayList<Integer>();
                    // Columns 4 to 14 by position, 11 integers in all, form the frame content.
                    // This depends on the column order of historique_trameRadio, since the query
                    // uses SELECT *.
                    for (int i = 4; i <= 14; i++) {
                        li.add(resultat.getInt(i));
                    }
                    t = new TrameRadioRT(d2, li);

                    if (t.getNumTransmitter() != numeroModule) {
                        System.out.println("Erreur : les numéros de modules ne correspondent pas "
                                + t.getNumTransmitter() + " != " + numeroModule);
                        t = null;
                    } else if (t.isTestCRCok()) {
                        vxs.processTrame(t);
                    }
                }
                ss.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        }
    }

    /**
     * Examines only the single newest frame of the point. The result is null when there is no row,
     * when the transmitter number differs, or when the CRC check fails; older frames are never
     * tried as a fallback.
     */
    public synchronized TrameRadioRT getLastTrameRadio(int IdPointMes, int numeroModule) {
        ResultSet resultat = null;
        TrameRadioRT t = null;
        String sql = "SELECT * FROM historique_trameRadio  where IdPointMes = " + IdPointMes + " ORDER BY DateTime DESC , millisecond DESC LIMIT 1";

        try {
            Statement s = createStatement();
            resultat = s.executeQuery(sql);

            if (resultat.next()) {

                Date d = sdf.parse(resultat.getString("DateTime"));
                Date d2 = new Date(d.getTime() + resultat.getInt("millisecond"));
                ArrayList<Integer> li = new ArrayList<Integer>();
                for (int i = 4; i <= 14; i++) {
                    li.add(resultat.getInt(i));
                }
                t = new TrameRadioRT(d2, li);

                if (t.getNumTransmitter() != numeroModule) {
                    t = null;
                } else if (!t.isTestCRCok()) {
                    t = null;
                }
            }
            s.close();

        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            System.out.println(sql);
        } catch (Exception e) {
            System.out.println(sql);
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
        } finally {
            fermer(resultat);
        }
        return t;
    }

    /**
     * Copies columns 2 to 5, by position, from the first profil_energie row of the model's point
     * into the model. With no matching row the model is left unchanged. This method is not
     * synchronized, unlike the other readers of the shared connection.
     */
    public void chercheModel(Model m) {
        String s = "Select * FROM profil_energie WHERE idPointMes = " + m.getIdPointMes();
        ResultSet resultat = null;
        try {
            Statement ss = createStatement();
            if (ss == null) {
                return; // pas de connexion : le modèle reste tel quel
            }
            resultat = ss.executeQuery(s);
            if (resultat.next()) {
                m.setEnergieHorsChauffage(resultat.getDouble(2));
                m.setCoeffChauffage(resultat.getInt(3));
                m.setTempSeuilChauffage(resultat.getFloat(4));
                m.setRatioBaisseEspere(resultat.getDouble(5));

            }
            ss.close();
        } catch (SQLException ex) {
            Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            Logger.getLogger("org.torlavel").info(s);
        } finally {
            fermer(resultat);
        }
    }

    /**
     * Runs at most once per delayPurge. Because lastPurge starts at -1, the first call always
     * purges. It queues, for the P and V families, deletion of 1s rows older than one hour and of
     * 10m rows older than five weeks. The 10m deletes are capped at 5000 rows per pass, so a large
     * backlog is removed over several passes.
     */
    private void purgeV1sEtV10m() {
        if (this.type.equalsIgnoreCase(TYPE_DATA)) // uniquement pour la base de type data
        {
            if (lastPurge + delayPurge < System.currentTimeMillis()) {
                for (String lettre : new String[]{"P", "V"}) {
                    addRequeteEnAttente("DELETE FROM " + lettre + "1s "
                            + " WHERE DateTime < DATE_SUB( NOW() , INTERVAL 1 HOUR )");
                    addRequeteEnAttente("DELETE FROM " + lettre + "10m "
                            + " WHERE DateTime < NOW() - INTERVAL 5 WEEK"
                            + " LIMIT 5000");
                }
                lastPurge = System.currentTimeMillis();
            }
        }
    }

    /**
     * REPLACE deletes any existing row with the same key before inserting, so writing again for
     * the same point and second overwrites the stored value. The statement runs right away on the
     * caller's thread through execUpdateRequetes.
     */
    public void insereData(String table, int IdPointMes, long date, float val) {
        String requete;
        requete = "REPLACE INTO " + table + " (IdPointMes,DateTime,T) VALUES ( " + IdPointMes + " , '" + sdf.format(new Date(date)) + "'," + val + ")";
        execUpdateRequetes(requete);
    }

    @Deprecated
    private synchronized void execUpdateRequetes(String requete) {
        // The statement is queued first, so if no connection is available it stays queued and the
        // run thread executes it later.
        addRequeteEnAttente(requete);
        // This statement is never used for the update; it only checks that a connection exists
        // before draining the whole queue here.
        Statement s = createStatement();
        if (s != null) {
            traiteRequetesEnAttente();
            try {
                s.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, " Erreur lors de la fermeture d'un statement ...", ex);
            }
        }
    }

    /**
     * Skips a statement only when it equals the current head of the queue, so repeats further back
     * are still appended. For example, with [A, B] queued, adding A is skipped but adding B
     * appends a second B.
     */
    void addRequeteEnAttente(String s) {
        try {
            if (requetesUPDATEenAttentes.size() > 0) {
                if (!requetesUPDATEenAttentes.get(0).equals(s)) {
                    requetesUPDATEenAttentes.add(s);
                }
            } else {
                requetesUPDATEenAttentes.add(s);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            requetesUPDATEenAttentes.add(s);
        } catch (IndexOutOfBoundsException ex) {
            requetesUPDATEenAttentes.add(s);
        }
    }

    /**
     * Executes queued statements in FIFO order and removes each only after executeUpdate succeeds.
     * The outer loop does not return until the queue is empty. If no statement can be obtained it
     * keeps retrying, and each retry goes through createConnexion's attempts and waits. It runs on
     * both the run thread and callers of insereData; synchronized keeps them from draining at the
     * same time.
     */
    synchronized void traiteRequetesEnAttente() {
        String st = "NA";
        while (this.requetesUPDATEenAttentes.size() > 0) {
            Statement ss = null;
            try {

                ss = createStatement();
                if (ss != null) {
                    while (this.requetesUPDATEenAttentes.size() > 0) {
                        st = this.requetesUPDATEenAttentes.get(0);
                        ss.executeUpdate(st);
                        this.requetesUPDATEenAttentes.remove(0);

                    }
                    ss.close();
                }
            } catch (MySQLSyntaxErrorException ex) {
                // la requête fautive est retirée de la file
                this.requetesUPDATEenAttentes.remove(0);
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + st + ". Elle passe à la trappe.", ex);
            } catch (SQLException ex) {
                // connexion perdue ou verrou en attente : la requête reste en tête de file et sera rejouée
                if (!(ex instanceof SQLTransientException || ex instanceof SQLRecoverableException || ex instanceof SQLNonTransientConnectionException)) {
                    this.requetesUPDATEenAttentes.remove(0);
                }
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + st, ex);
            } catch (Exception ex) {
                // Any non-SQL failure also drops the head, so one bad statement cannot keep the
                // queue stuck.
                this.requetesUPDATEenAttentes.remove(0);
                Logger.getLogger("org.torlavel").log(Level.SEVERE, "problème lors de l'execution de " + st, ex);
            } finally {
                // Closing in finally releases the statement on error paths. A failed statement
                // leads the outer loop to open a fresh one.
                fermer(ss);
            }

        }
    }

    /**
     * Replaces every X or x in the formula with the value, then lets MySQL compute the expression.
     * For example, v = 1 and "X*0.01" gives "SELECT 1.0*0.01 as res", which returns 0.01. The
     * character class also matches '|'. The result is -1 when no row comes back or an SQLException
     * occurs. A null statement raises NullPointerException, which is not caught here and reaches
     * the caller.
     */
    Double calculValeureFormule(float v, String formule) {
        double d = -1d;
        formule = formule.replaceAll("[X|x]", Float.toString(v));
        try {
            Statement ss = createStatement();
            ResultSet res = ss.executeQuery("SELECT " + formule + " as res");
            if (res.next()) {
                return res.getDouble("res");
            }
            ss.close();
        } catch (SQLException ex) {
            System.out.println("Problème lors de l'execution de la requète : " + formule);
            ex.printStackTrace();
        }

        return d;
    }
    /**
     * Filled by addRequeteEnAttente from any thread and emptied by traiteRequetesEnAttente. The
     * head is always the next statement to execute or retry.
     */
    List<String> requetesUPDATEenAttentes = Collections.synchronizedList(new LinkedList<String>());
    public static String TABLE_LOG_GPRS = "historique_GPRS";
    /**
     * Cleared by arreter(), which ends the run loop.
     */
    boolean running = true;
    /**
     * -1 makes the first purge check succeed immediately.
     */
    long lastPurge = -1;
    /**
     * 10 × 60 × 1000 = 600000 ms, one purge pass at most every ten minutes.
     */
    int delayPurge = 10 * 60 * 1000; // en ms

    /**
     * Runs on the thread started by setParametresConnexion. Each cycle drains the queue, checks
     * the purge timer, then sleeps 500 ms. An interrupt is logged and the loop goes on.
     */
    @Override
    public void run() {
        while (running) {
            traiteRequetesEnAttente();
            purgeV1sEtV10m();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(Db.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // After a stop, statements still pending get one more drain before the shared connection
        // is closed.
        if (requetesUPDATEenAttentes.size() > 0) {
            traiteRequetesEnAttente();
            purgeV1sEtV10m();
        }
        if (connexion != null) {
            try {
                connexion.close();
            } catch (SQLException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }
        }
    }
}
