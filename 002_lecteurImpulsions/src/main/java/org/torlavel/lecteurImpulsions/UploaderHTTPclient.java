package org.torlavel.lecteurImpulsions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.Security;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * UploaderHTTPclient : Connection sur le serveur central en HTTP.
 */
public class UploaderHTTPclient {

    private String host;
    private String subDir;  // sous-dossier sur le serveur, entouré de "/"
    private String login;
    private String password;
    /**
     * Gives a 14-digit stamp with no separators, so it can go in file and entry names.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.FRENCH);
    final String nomPagePhp = "index8.php";
    /**
     * Used for both the connection-manager wait and the socket read.
     */
    final int TIMEOUT = 240000; /* Timeout de 240 secondes */

    boolean useproxy = false;
    String proxyHost = "";
    int proxyPort = 8080;
    boolean useAuthentification = false;
    String proxyLogin = "";
    String proxyPassword = "";
    final boolean modeDebug = false;

    boolean autoriserEnvoiZip = true;
    boolean autoriserEnvoiPost = false;
    private int LIMIT_DATA_POST = 0;// 0 = interdit.
    private int LIMIT_DATA_ZIP = 250000;/* Nombre maximal de mesures envoyées en une seule fois.*/

    private String nomTorlavelBox = "";

    /**
     * Constructeur.
     * @param host
     * @param login
     * @param password
     */
    public UploaderHTTPclient(String host, String subDir, String login, String password) {
        //Pour forcer le DNS à réinterroger le serveur.
        Security.setProperty("networkaddress.cache.ttl", "0");

        this.host = host;
        // For example, "api" becomes "/api/". URLs are then built as host + subDir + page name.
        this.subDir = "/" + subDir + "/";
        this.login = login;
        this.password = password;

        // Values stored in the config database override the login and password passed to the
        // constructor.
        HashMap<String, String> h = Db.getInstance(Db.TYPE_CONFIG).getProprietes();

        if (h.containsKey("IdTorlavelBox")) {
            nomTorlavelBox = h.get("IdTorlavelBox");
        }

        if (h.containsKey("Login")) {
            this.login = h.get("Login");
        }

        if (h.containsKey("Password")) {
            this.password = h.get("Password");
        }

    }

    /**
     * setProxy : on définit le proxy à utiliser.
     * @param host
     * @param port
     */
    void setProxy(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;
        // The proxy is applied to every client that getClient builds from now on.
        this.useproxy = true;
    }

    /**
     * setAuthentification
     */
    void setAuthentification(String login, String password) {
        // The credentials are scoped to proxyHost and proxyPort, so they only match once setProxy
        // has set those.
        this.useAuthentification = true;
        this.proxyLogin = login;
        this.proxyPassword = password;
    }

    public void setLIMIT_DATA_POST(int LIMIT_DATA_POST) {
        this.LIMIT_DATA_POST = LIMIT_DATA_POST;
    }

    public void setLIMIT_DATA_ZIP(int LIMIT_DATA_ZIP) {
        this.LIMIT_DATA_ZIP = LIMIT_DATA_ZIP;
    }

    /**
     * getClient : Retourne le HttpClient utilisé pour les requêtes.
     * @return
     */
    HttpClient getClient() {
        // A new HttpClient is built on every call, so proxy and timeout settings are read at each
        // request.
        HttpClient client = new HttpClient();

        // For example, box name "B1" gives "TorlavelBox B1 V8.8".
        client.getParams().setParameter("http.useragent", "TorlavelBox " + nomTorlavelBox + " V" + 8.8F);
        client.getParams().setConnectionManagerTimeout(TIMEOUT);
        client.getParams().setSoTimeout(TIMEOUT);

        // On précise si besoin, le proxy et l'authentification.
        if (useproxy) {
            client.getHostConfiguration().setProxy(proxyHost, proxyPort);
        }
        if (useAuthentification) {
            // A null realm matches any realm announced by that proxy.
            client.getState().setProxyCredentials(new AuthScope(proxyHost, proxyPort, null),
                    new UsernamePasswordCredentials(proxyLogin, proxyPassword));
        }
        return client;
    }

    public String getHost() {
        return host;
    }

    void setHost(String s) {
        host = s;
    }

    /**
     * getInfoPost : Les informations qui seront envoyées en POST dans toutes les requêtes.
     * @return
     */
    private HashMap<String, String> getInfoPost() {
        // A new map on every call. Values come straight from the fields and can be null.
        HashMap<String, String> info = new HashMap<String, String>();

        info.put("login", login);
        info.put("password", password);
        info.put("version", 8.8F + "");
        info.put("nomTorlavelBox", nomTorlavelBox);

        return info;
    }

    /**
     * getLastIndex : on lance la requête serveur et on attend le résultat.
     * @param idmps
     * @return
     */
    public HashMap<String, HashMap<Integer, Long>> getLastIndex(HashMap<String, List<Integer>> idmps) {

        // Résultat de la fonction :
        //
        HashMap<String, HashMap<Integer, Long>> resultat = new HashMap<String, HashMap<Integer, Long>>();


        String address = "http://" + host + subDir + nomPagePhp + "?ask=getLastIndex";

        PostMethod method = new PostMethod(address);

        // This only flags the method. The credentials themselves come from the client state set in
        // getClient.
        if (useAuthentification) {
            method.setDoAuthentication(useAuthentification);
        }

        // On envoie les informations sur la torlavel box.
        HashMap<String, String> info = getInfoPost();
        for (Map.Entry<String, String> e : info.entrySet()) {
            if (e.getValue() != null) {
                method.setParameter(e.getKey(), e.getValue());
            } else {
                Logger.getLogger("org.torlavel").info("?? La valeure de " + e.getKey() + " est nulle ?");
            }

        }

        // On construit le paramètre 'index[typeData][n] = idPointMes'
        // Ce paramètre indique au serveur les points de mesure dont on veut l'index.
        int i = 0;
        // The counter i runs across all types, not per type. With A=[5,7] then B=[9], the
        // parameters are index[A][0]=5, index[A][1]=7, index[B][2]=9. HashMap order decides which
        // type comes first. Every requested type gets an empty map in the result even if the
        // server returns nothing for it.
        for (String s : idmps.keySet()) {
            resultat.put(s, new HashMap<Integer, Long>());
            for (int idpm : idmps.get(s)) {
                method.setParameter("index[" + s + "][" + i++ + "]", idpm + "");
            }
        }



        synchronized (getClient()) {

            try {
                int status = getClient().executeMethod(method);

                if (status == 200) {
                    SAXBuilder parser = new SAXBuilder();
                    // Pas de chargement d'entités ou de DTD externes.
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                    try {
                        Document reponse = parser.build(method.getResponseBodyAsStream());

                        // S'il n'y a pas eu d'exception on continue à traiter la réponse du serveur.
                        for (Element e : (List<Element>) reponse.getRootElement().getChildren("index")) {
                            // Elements missing either attribute are skipped. typeDonnee must be
                            // one of the requested types, because resultat.get returns null for
                            // any other.
                            if (e.getAttribute("IdPointMes") != null && e.getAttribute("typeDonnee") != null) {
                                int j = Integer.parseInt(e.getAttributeValue("IdPointMes"));
                                // The value is later used as Unix seconds through FROM_UNIXTIME in
                                // getChaineSQL.
                                long l = Long.parseLong(e.getTextTrim());
                                resultat.get(e.getAttributeValue("typeDonnee")).put(j, l);
                            }
                        }

                    } catch (IOException ex) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
                        System.out.println(method.getResponseBodyAsString());
                    } catch (JDOMException ex) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, "Le serveur ne répond pas comme il faut.");
                        System.out.println(method.getResponseBodyAsString());
                    }

                } else {
                    Logger.getLogger("org.torlavel").info("Problème pour acceder à la page " + address + " : erreur " + status);
                }
            } catch (UnknownHostException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } finally {
                method.releaseConnection();
            }
        }
        // Never null: on any failure each requested type still maps to an empty map.
        return resultat;
    }

    /**
     * Va chercher un xml sur une url. Si tout s'est bien passé, le xml est retourné.
     * En cas d'erreur on retourne null.
     * @return
     */
    public Document getXmlfromUrl(String url) {
        // Stays null on a non-200 status, a parse error or a network error.
        Document reponse = null;

        PostMethod method = new PostMethod(url);

        if (useAuthentification) {
            method.setDoAuthentication(useAuthentification);
        }

        // On envoie les informations sur la torlavel box.
        HashMap<String, String> info = getInfoPost();
        for (Map.Entry<String, String> e : info.entrySet()) {
            // Unlike getLastIndex, null values are not filtered out here.
            method.setParameter(e.getKey(), e.getValue());
        }


        synchronized (getClient()) {

            try {
                int status = getClient().executeMethod(method);

                if (status == 200) {
                    SAXBuilder parser = new SAXBuilder();
                    // Pas de chargement d'entités ou de DTD externes.
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    try {
                        reponse = parser.build(method.getResponseBodyAsStream());
                    } catch (IOException ex) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
                        System.out.println(method.getResponseBodyAsString());
                    } catch (JDOMException ex) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, "Le serveur ne répond pas comme il faut.");
                        System.out.println(method.getResponseBodyAsString());
                    }
                } else {
                    Logger.getLogger("org.torlavel").info("Problème pour acceder à la page " + url + " : erreur " + status);
                }
            } catch (UnknownHostException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } finally {
                method.releaseConnection();
            }
        }
        return reponse;
    }



    /**
     * envoieDataEnZip : On crée un zip temporaire contenant les mesures à envoyer.
     * On tente aussi d'envoyer le zip sur le serveur.
     *
     */
    void envoieDataEnZip(HashMap<String, HashMap<Integer, Long>> idpms) {

        String url = "http://" + host + subDir + nomPagePhp + "?ask=sendFile";

        PostMethod mPost = new PostMethod(url);

        // On précise au client qu'il faut faire une authentification.
        if (useAuthentification) {
            mPost.setDoAuthentication(true);
        }

        synchronized (getClient()) {

            try {

                // The zip is built inside the try, so file errors are caught with the network
                // errors.
                File f = getDataZipFromBD(idpms);

                // f est null si le zip n'a pas pu être créé.
                if (f != null) {
                    // Ajout du fichier zip à envoyer
                    Part[] parts = {
                        new StringPart("login", login),
                        new StringPart("password", password),
                        new FilePart(f.getName(), f)
                    };

                    // Only login, password and the file go in this body. The file part is named
                    // after the file.
                    mPost.setRequestEntity(new MultipartRequestEntity(parts, mPost.getParams()));

                    int code = getClient().executeMethod(mPost);

                    // A non-empty body on 200 is logged as a warning. Other status codes are not
                    // logged.
                    if (code == 200 && mPost.getResponseBodyAsString().length() > 0) {
                        Logger.getLogger("org.torlavel").log(Level.WARNING, mPost.getResponseBodyAsString());
                    }


                    // On supprime le fichier zip si tout s'est bien passé (ou non) avec le serveur.
                    f.delete();
                }

            } catch (FileNotFoundException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName(), ex);
            } catch (HttpException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName(), ex);
            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName(), ex);
            } finally {
                mPost.releaseConnection();
            }
        }
    }

    /**
     * Builds the SELECT for one data type. "WHERE 0" matches nothing, so each point can be
     * appended as a further OR or UNION branch. trameRadio rows are read as stored. Other types
     * take the column named by the table's first letter, scaled by the point's ratio. Example:
     * s="Conso", point 56, index 1000, ratio 1.0 adds: UNION ( SELECT IdPointMes , DateTime , C *
     * 1.0 as V FROM Conso WHERE IdPointMes = 56 AND DateTime >= FROM_UNIXTIME(1000) ).
     */
    String getChaineSQL(String s, HashMap<Integer, Long> l, Map<Integer, IdPointMes> idPointMes, int limit) {
        String sql;
        String sql_fin;
        if (s.equals("trameRadio")) {
            sql = "SELECT * FROM historique_trameRadio WHERE 0 ";
            sql_fin = "";
        } else {
            sql = "SELECT * FROM ( "
                    + " SELECT IdPointMes , DateTime , " + s.charAt(0) + " as V "
                    + " FROM " + s + " WHERE 0 ";
            sql_fin = " ) U ";
        }

        for (int idpm : l.keySet()) {

            if (s.equals("trameRadio")) {
                sql += " OR ( IdPointMes = " + idpm
                        + " AND DateTime >= FROM_UNIXTIME(" + l.get(idpm) + ") ) ";  // condition
            } else {
                // Points missing from idPointMes keep a ratio of 1, so their values are unscaled.
                float ratio = 1;
                if (idPointMes.containsKey(idpm)) {
                    ratio = idPointMes.get(idpm).getRapportT();
                }
                sql += " UNION ( SELECT IdPointMes , DateTime , " + s.charAt(0) + " * " + ratio + " as V "
                        + " FROM " + s
                        + " WHERE IdPointMes = " + idpm
                        + " AND DateTime >= FROM_UNIXTIME(" + l.get(idpm) + ") ) ";
            }

        }

        // On ferme si besoin la sous-requête
        sql += sql_fin;

        // ORDER BY and LIMIT apply to the whole union, so the oldest rows across all points of the
        // type come first.
        sql += " ORDER BY DateTime ASC LIMIT " + limit;

        return sql;
    }

    /**
     * getDataZipFromBD : on stocke les données dans un fichier ZIP temporaire sur
     * le disque.
     *
     * Remarque :
     * chaque type de donnée est écrit dans une entrée [typedonnee].[date].csv.
     *
     *
     * @return le fichier temporaire qui contient les mesures ou null
     */
    File getDataZipFromBD(HashMap<String, HashMap<Integer, Long>> idpms) {

        int nbLignesEcrites = 0;
        // The file name is stamped once. Each entry takes its own stamp below.
        String nomFichier = "donnees" + sdf.format(new Date(System.currentTimeMillis()));
        String[] cheminTempPossible = {"/tmp/", "c:/temp/"};
        File f = null;
        // on choisit le premier dossier temporaire existant
        for (String s : cheminTempPossible) {
            if (f == null && new File(s).isDirectory()) {
                f = new File(s + nomFichier + ".zip");
            }
        }
        Map<Integer, IdPointMes> idPointMes = Db.getListeIdPointMes();
        // Real entry names end in .csv, so this never matches one. The first written row therefore
        // always opens an entry.
        String currentEntry = "nothing";
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
            zip.setMethod(ZipOutputStream.DEFLATED);
            zip.setLevel(Deflater.BEST_COMPRESSION);

            // One budget is shared by all types. For example, 200000 rows written for the first
            // type leave 50000 for the next.
            int limit = LIMIT_DATA_ZIP;
            for (String s : idpms.keySet()) {
                HashMap<Integer, Long> l = idpms.get(s);
                if (l != null && !l.isEmpty()) {

                    String sql = getChaineSQL(s, l, idPointMes, limit);

                    // On applique la requête à la base de données.
                    Statement stat = Db.getInstance(Db.TYPE_DATA).createStatement();
                    // Le nom de l'entrée est de la forme [typedonnee].[date].csv
                    String nomEntry = s + "." + sdf.format(new Date(System.currentTimeMillis())) + ".csv";
                    try {
                        ResultSet r = stat.executeQuery(sql);
                        // le resultset contient idpointmes|datetime|v (sauf pour trameradio)
                        int nbCol = r.getMetaData().getColumnCount();
                        if (r.isBeforeFirst()) {
                            try {

                                // limit is decremented only after r.next() has fetched a row, so
                                // the row fetched when the budget runs out is not written.
                                while (r.next() && limit-- > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    // Keeps the first 19 characters of DateTime, i.e. down to the
                                    // seconds. Each line ends with ";" then a newline, e.g.
                                    // 56;<datetime>;45.0;
                                    sb.append(r.getString(1)).append(";").append(r.getString(2).substring(0, 19)).append(";");
                                    for (int i = 3; i <= nbCol; i++) {
                                        sb.append(r.getString(i)).append(";");
                                    }
                                    sb.append("\n");
                                    // An entry is opened only when a row exists, so a type with no
                                    // rows adds no entry.
                                    if (!currentEntry.equals(nomEntry)) {
                                        zip.putNextEntry(new ZipEntry(nomEntry));
                                        currentEntry = nomEntry;
                                    }
                                    // getBytes uses the platform default charset.
                                    zip.write(sb.toString().getBytes());
                                    nbLignesEcrites++;
                                }
                                zip.closeEntry();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        Db.getInstance(Db.TYPE_DATA).fermer(stat);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                zip.close();
                zip.flush();
            } catch (ZipException ex) {
                // ZipOutputStream throws ZipException on close when no entry was written. The
                // empty file is then deleted and null returned, so envoieDataEnZip sends nothing.
                f.delete();
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return f;
    }

    /**
     * getDataPostFromBD
     * @return une treemap contenant les données à envoyer.
     */
    TreeMap<String, String> getDataPostFromBD(HashMap<String, HashMap<Integer, Long>> idpms) {

        // tableau contenant toutes les infos à envoyer.
        // le TreeMap possède l'intérressant avantage d'être trié.
        TreeMap<String, String> parts = new TreeMap<String, String>();

        // Obligatoire si on veut envoyer des données:
        parts.put("login", login);
        parts.put("password", password);

        // The POST limit defaults to 0, which yields LIMIT 0 and no rows. The map then holds only
        // login and password, and envoieDataEnPost sends nothing.
        int limit = LIMIT_DATA_POST;

        Map<Integer, IdPointMes> idPointMes = Db.getListeIdPointMes();



        for (String s : idpms.keySet()) {
            HashMap<Integer, Long> l = idpms.get(s);
            if (l != null && !l.isEmpty()) {
                String sql = getChaineSQL(s, l, idPointMes, limit);

                // On applique la requête à la base de données.
                Statement stat = Db.getInstance(Db.TYPE_DATA).createStatement();

                try {
                    ResultSet r = stat.executeQuery(sql);
                    // le resultset contient idpointmes|datetime|v (sauf pour trameradio)
                    int nbCol = r.getMetaData().getColumnCount();
                    while (r.next() && limit-- > 0) {
                        // Truncated to seconds. Two rows for the same point and second give the
                        // same key, and the later row overwrites the earlier.
                        String dateTrame = r.getString("DateTime").substring(0, 19);

                        if (s.equals("trameRadio")) {
                            // exemple: trameRadio[56][2011-11-30]["0-3F-B5-00-00-00-0F-40-00-00-00"][1] = "5"
                            for (int i = 4; i <= nbCol; i++) {
                                parts.put("trameRadio[" + r.getString("IdPointMes") + "][" + dateTrame + "][" + r.getString(3) + "][" + (i - 3) + "]", r.getString(i));
                            }
                        } else {
                            // exemple : Conso[56][2011-11-30]=45
                            parts.put(s + "[" + r.getString("IdPointMes") + "][" + dateTrame + "]", r.getString("V"));
                        }

                    }
                    Db.getInstance(Db.TYPE_DATA).fermer(stat);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return parts;
    }

    /**
     * envoieDataEnPost : on envoie les données en POST. A utiliser pour envoyer peu de données.
     */
    void envoieDataEnPost(Map<String, String> data) {
        // Adresse à cibler suivant le paramètre ask
        String url = "http://" + host + subDir + nomPagePhp + "?ask=sendData";
        PostMethod mPost = new PostMethod(url);

        // On précise au client qu'il faut faire une authentification.
        if (useAuthentification) {
            mPost.setDoAuthentication(true);
        }

        // On joint les paramètres si et seulement si on a des données à envoyer.
        if (data.size() > 2) {// car il y a login + password + les données

            // Parameters go out in the map's iteration order, which is sorted when the map is a
            // TreeMap.
            for (String s : data.keySet()) {
                mPost.addParameter(s, data.get(s));
            }

            synchronized (getClient()) {
                try {

                    int code = getClient().executeMethod(mPost);

                    // Non-200 codes are ignored silently.
                    if (code == 200 && mPost.getResponseBodyAsString().length() > 0) {
                        System.out.println(mPost.getResponseBodyAsString());
                    }

                } catch (IOException ex) {
                    Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
                } finally {
                    mPost.releaseConnection();
                }
            }
        }
    }

    /**
     * cherchePackageMaintenance
     */
    public File cherchePackageMaintenance() {

        File f = null;

        // Adresse de la page de maintenance :
        String url = "http://" + host + subDir + "maintenance.php";
        PostMethod mPost = new PostMethod(url);

        // On précise au client qu'il faut faire une authentification.
        if (useAuthentification) {
            mPost.setDoAuthentication(true);
        }
        // Obligatoire 
        mPost.addParameter("login", login);
        mPost.addParameter("password", password);
        // On passe la demande
        mPost.addParameter("demande", "package");
        // On passe l'idTorlavelBox pour retrouver le package correspondant!
        HashMap<String, String> proprietes = Db.getInstance(Db.TYPE_CONFIG).getProprietes();
        // Only IdTorlavelBox is copied. Extend the array to send more properties.
        for (String key : new String[]{"IdTorlavelBox"}) {
            if (proprietes.containsKey(key)) {
                mPost.addParameter(key, proprietes.get(key));
            }
        }

        synchronized (getClient()) {
            try {
                int code = getClient().executeMethod(mPost);

                if (code == 200) {
                    // Tout s'est bien passé
                    File zip = new File(System.getProperty("java.io.tmpdir") + File.separator + "pack." + System.currentTimeMillis() + ".zip");
                    BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(zip));

                    BufferedInputStream in = new BufferedInputStream(mPost.getResponseBodyAsStream());
                    int nbRead = 0;
                    byte[] buffer = new byte[100];
                    // read returns -1 at end of stream, which ends the loop.
                    while ((nbRead = in.read(buffer)) > 0) {
                        bo.write(buffer, 0, nbRead);
                    }
                    bo.flush();
                    // The file exists once the output stream has been created, so an empty body
                    // still yields a non-null file.
                    if (zip.exists()) {
                        f = zip;
                    }
                }

            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } finally {
                mPost.releaseConnection();
            }
        }


        // Null on a non-200 status or on an IO error.
        return f;
    }

    public void envoyerResultatTraitement(String message, String erreur) {
        // Adresse de la page de maintenance :
        String url = "http://" + host + subDir + "maintenance.php";
        PostMethod mPost = new PostMethod(url);

        // On précise au client qu'il faut faire une authentification.
        if (useAuthentification) {
            mPost.setDoAuthentication(true);
        }
        // Obligatoire 
        mPost.addParameter("login", login);
        mPost.addParameter("password", password);
        // On passe la demande
        mPost.addParameter("demande", "retour_package");
        // Remplissage des messages
        if (message != null) {
            mPost.addParameter("message", message);
        }
        if (erreur != null) {
            mPost.addParameter("erreur", erreur);
        }
        // On passe l'idTorlavelBox pour retrouver le package correspondant!
        HashMap<String, String> proprietes = Db.getInstance(Db.TYPE_CONFIG).getProprietes();
        for (String key : new String[]{"IdTorlavelBox"}) {
            if (proprietes.containsKey(key)) {
                mPost.addParameter(key, proprietes.get(key));
            }
        }

        synchronized (getClient()) {
            try {
                int code = getClient().executeMethod(mPost);

                if (code == 200) {
                    // On affiche la réponse du serveur si elle n'est pas vide.
                    String body = mPost.getResponseBodyAsString();
                    // Bodies made only of whitespace are not printed.
                    if (body.trim().length() > 0) {
                        System.out.println(mPost.getResponseBodyAsString());
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, ex.getClass().getCanonicalName());
            } finally {
                mPost.releaseConnection();
            }
        }


    }
}
