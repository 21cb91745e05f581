/*
 * Exchanges meter data with a remote PHP endpoint through commons-httpclient POST requests
 * carrying the login, password and box id. fetchLastIndexes asks the server, per data type and
 * point, for the last index it holds; buildQuery turns a map of that shape into SQL over the local
 * data database. collectData flattens the rows into form fields for sendData, while exportZip
 * writes them as CSV entries in a zip that uploadFile posts as a multipart file. downloadPackage
 * and sendPackageReturn fetch an update archive and report its result to a maintenance script.
 * Every request builds a new HttpClient from the proxy and timeout fields, so the proxy setters
 * must run before the calls they should affect.
 */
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ServerClient {
	
	private String host;
	private String basePath;
	private String login;
	private String password;
	/**
	 * Gives a 14-digit timestamp used in both the zip file name and each CSV entry name.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.FRENCH);  
	final String phpScript = "index8.php";
	/**
	 * 240000 ms is four minutes, used both for waiting on a pooled connection and for socket
	 * reads.
	 */
	final int timeoutMs = 240000;

	boolean proxyEnabled = false;
	String proxyHost = "";
	int proxyPort = 8080;
	
	boolean authEnabled = false;
	String proxyUser = "";
	String proxyPass = "";	
	
	final boolean debugFlag = false;
	
	boolean autoSend = true;
	boolean compressed = false;
	
	/**
	 * With the default 0, collectData asks for LIMIT 0 and its first decrement reaches -1, so
	 * nothing beyond login and password is collected until setMaxRecords is called.
	 */
	private int maxRecords = 0;
	/**
	 * Caps the CSV rows written across all tables in one exportZip call, not per table.
	 */
	private int maxRows = 250000;
	private String boxId = "";
	
	public ServerClient(String host, String folder, String login, String password) {
		
		// Asks the JVM not to cache successful DNS lookups; this is a process-wide security
		// property.
		Security.setProperty("networkaddress.cache.ttl" , "0");
		
		this.host = host;
		// A folder "meter" gives "/meter/", to which each URL appends its script name.
		this.basePath = "/" + folder + "/";
		
		this.login = login;
		this.password = password;
		
		// Stored config overrides the login and password passed in; the box id stays empty when
		// its key is absent.
		HashMap config = DatabaseManager.getInstance(DatabaseManager.configKey).loadConfig();		
		if (config.containsKey("IdTorlavelBox")) this.boxId = (String) config.get("IdTorlavelBox");		
		if (config.containsKey("Login")) this.login = (String) config.get("Login");
		if (config.containsKey("Password")) this.password = (String) config.get("Password");
	}
		
	void setProxy(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		proxyEnabled = true;
	}
	/**
	 * The credentials are scoped to proxyHost and proxyPort as they stand when createClient runs,
	 * so those fields decide which proxy they apply to.
	 */
	void setProxyCredentials(String proxyUser, String proxyPass) {
		this.authEnabled = true;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}
	
	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}
	
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
		
	
	/**
	 * Builds a new client on each call, applying the user agent with box id and version, the
	 * four-minute timeouts, and the optional proxy and its credentials.
	 */
	HttpClient createClient() {
		
		HttpClient client = new HttpClient();	
		client.getParams().setParameter(HttpMethodParams.USER_AGENT, "MeterBox "+boxId+" V" + 8.72F);
		client.getParams().setConnectionManagerTimeout(timeoutMs);
		client.getParams().setSoTimeout(timeoutMs);
		
		if (proxyEnabled){
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
		}	
		
		if (authEnabled){
			client.getState().setProxyCredentials(new AuthScope(proxyHost, proxyPort, null), new UsernamePasswordCredentials(proxyUser, proxyPass));
		}
		
		return client;
	}

	public String getHost() {
		return host;
	}

	void setHost(String host) {
		this.host = host;
	}

	/**
	 * Form fields sent with fetchLastIndexes and fetchDocument; the version is the float constant
	 * turned into text.
	 */
	private HashMap buildAuthParams() {
		HashMap authParams = new HashMap();
		authParams.put("login", login);
		authParams.put("password", password);
		authParams.put("version", 8.72F + "");
		authParams.put("nomTorlavelBox", boxId);
		return authParams; 
	}
	
	
	/**
	 * tableNames maps each data type to a list of point ids. Each type gets an empty inner map up
	 * front, so the result holds an entry per requested type even when the server returns nothing
	 * or the request fails.
	 */
	public HashMap fetchLastIndexes(HashMap tableNames) {

		HashMap lastIndexes = new HashMap();
		
		String fullPath = "http://" +  host + basePath + phpScript + "?ask=getLastIndex";

		PostMethod httpPost = new PostMethod(fullPath);

		if (authEnabled){
			httpPost.setDoAuthentication(authEnabled);
		}	
		
		// auth parameters
		Set set = buildAuthParams().entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			// A null value is logged and left out of the request instead of being sent.
			if (me.getValue() != null)
				httpPost.setParameter((String) me.getKey(), (String) me.getValue());
			else
				Logger.getLogger("org.torlavel").info("?? La valeure de " + (String) me.getKey() + " est nulle ?");
		}

		// The counter is shared across all types, so indices keep rising: type A with points [5,
		// 7] and type B with [9] give index[A][0]=5, index[A][1]=7, index[B][2]=9, with types in
		// HashMap iteration order.
		int i = 0;
		for (String paramName : (Set<String>)tableNames.keySet()) {   // ie : typeDonnee 
			lastIndexes.put(paramName, new HashMap());		
			for (int idPt : (List<Integer>) tableNames.get(paramName)) {    // ie : idPt
				httpPost.setParameter("index[" + paramName + "][" + (i++) + "]", idPt + "");
			}
		}

		synchronized (createClient()){

				try {
					int statusCode = createClient().executeMethod(httpPost);
					if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK) {
						SAXBuilder builder = new SAXBuilder();
						Document document;
						try {
							// Turning off external entities stops the parser from loading outside
							// resources named in the response.
							builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
							builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							document = builder.build(httpPost.getResponseBodyAsStream());

							// une structure avec les info
							Element rootNode = document.getRootElement();
							List indexes = rootNode.getChildren("index");

							for (Element curElem : (List<Element>)indexes) {
								// Elements lacking either attribute are skipped; the value is
								// stored in the inner map of the type named by typeDonnee, which
								// therefore has to be one of the requested types.
								if (curElem.getAttribute("IdPointMes") != null && curElem.getAttribute("typeDonnee") != null) {
									int idPt = Integer.parseInt(curElem.getAttributeValue("IdPointMes"));
									// The trimmed element text is parsed as a long and keyed by
									// point id.
									long idxVal = Long.parseLong(curElem.getTextTrim());									
									((HashMap)lastIndexes.get(curElem.getAttributeValue("typeDonnee"))).put(idPt, idxVal);

								}
							}
						} catch (IOException e) {
							Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
							System.out.println(httpPost.getResponseBodyAsString());
						} catch (JDOMException e) {
							Logger.getLogger("org.torlavel").log(Level.SEVERE, "Le serveur ne répond pas comme il faut.");
							System.out.println(httpPost.getResponseBodyAsString());
						}
					} else {
						Logger.getLogger("org.torlavel").info("Problème pour acceder à la page " + fullPath + " : erreur " + statusCode);
					}
				} catch (UnknownHostException uhe) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, uhe.getClass().getCanonicalName());
				} catch (IOException e) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
				} finally {
					// Runs whatever the outcome, so the connection is returned even after a failed
					// or unparsed request.
					httpPost.releaseConnection();
				}
		}		
		
		return lastIndexes;
	}

	/**
	 * Posts the auth fields to the given URL and parses the body as XML; returns null on a non-200
	 * status, an I/O error or a parse error.
	 */
	public Document fetchDocument(String urlHref) {
		
		Document document = null;
		PostMethod httpPost = new PostMethod(urlHref);

		if (authEnabled){
			httpPost.setDoAuthentication(authEnabled);
		}			
		
		
		// auth parameters
		Set set = buildAuthParams().entrySet();
		
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
				httpPost.setParameter((String) me.getKey(), (String) me.getValue());
		}
		
		synchronized (createClient()){
				try {
					int statusCode = createClient().executeMethod(httpPost);
					if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK) {
						SAXBuilder builder = new SAXBuilder();						
							try {
								builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
								builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								document = builder.build(httpPost.getResponseBodyAsStream());							
							} catch (IOException e) {
								Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
								System.out.println(httpPost.getResponseBodyAsString());
							} catch (JDOMException e) {
								Logger.getLogger("org.torlavel").log(Level.SEVERE, "Le serveur ne répond pas comme il faut.");
								System.out.println(httpPost.getResponseBodyAsString());
							}						
					} else {
						Logger.getLogger("org.torlavel").info("Problème pour acceder à la page " + urlHref + " : erreur " + statusCode);
					}
				} catch (UnknownHostException uhe) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, uhe.getClass().getCanonicalName());
				} catch (IOException e) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
				} finally {
					httpPost.releaseConnection();
				}
		}
		return document;
	}
	
	
	/**
	 * Zips the rows through exportZip and posts the archive with login and password as multipart
	 * fields; a null archive means no request is made, and a non-empty 200 body is logged as a
	 * warning.
	 */
	void uploadFile(HashMap data) {

		String urlHref = "http://" + host + basePath + phpScript + "?ask=sendFile";
		PostMethod httpPost = new PostMethod(urlHref);

		if (authEnabled){
			httpPost.setDoAuthentication(true);
		}	
		
		synchronized (createClient()){
				try {
					File f = exportZip(data);
					if (f != null) {
						Part[] parts = { 
								new StringPart("login", login),
								new StringPart("password", password),
								new FilePart(f.getName(), f)
						};
	
						httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
						int statusCode = createClient().executeMethod(httpPost);
						if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK){
							if (httpPost.getResponseBodyAsString().length() > 0){
								Logger.getLogger("org.torlavel").log(Level.WARNING, httpPost.getResponseBodyAsString());
							}
						}
						// Deletion follows any completed request, whatever its status code.
						f.delete();
					}
				} catch (FileNotFoundException fnfe) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, fnfe.getClass().getCanonicalName(), fnfe);
				} catch (HttpException httpe) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, httpe.getClass().getCanonicalName(), httpe);
				} catch (IOException e) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName(), e);
				} finally {
					httpPost.releaseConnection();
				}
		}
	}

	// Builds the SQL selecting, for each point, the rows recorded since its last known index.
	String buildQuery(String tableName, HashMap idPoints, Map pointTypes, int maxRows) {		
		// Each point adds its own clause, so the base WHERE 0 matches nothing and the per-point
		// clauses alone choose the rows.
		String sql = "";
		String sqlEnd = "";
		
		if (tableName.equals("trameRadio")){
			
			sql = "SELECT * FROM historique_trameRadio WHERE 0 ";
			
		} else {
		
			// The value column is the first letter of the table name: a table named index reads
			// column i, aliased V.
			sql += "SELECT * FROM ( SELECT IdPointMes , DateTime , "+ tableName.charAt(0) +" as V FROM "+ tableName +" WHERE 0 ";
			sqlEnd += " ) U ";	
			
		}
			
		for (int idPt : (Set<Integer>)idPoints.keySet()){
			
			if (tableName.equals("trameRadio")){
								
				// For points {12 → 1000} this gives: SELECT * FROM historique_trameRadio WHERE 0
				// OR ( IdPointMes = 12 AND DateTime >= FROM_UNIXTIME(1000) ).
				sql += 
					" OR ( IdPointMes = " + idPt + " AND DateTime >= FROM_UNIXTIME(" +  idPoints.get(idPt) + ") ) ";
				
			} else {
				
				// Points without a ReaderSpec keep a factor of 1, so their raw value passes
				// unscaled; otherwise the column is multiplied by getScale() inside the SQL.
				float unit = 1f;
				
				if (pointTypes.containsKey(idPt)){
					ReaderSpec calcRules = (ReaderSpec)pointTypes.get(idPt);
					unit = calcRules.getScale();
				}
				
				sql += 
					" UNION ( SELECT IdPointMes , DateTime , "+ tableName.charAt(0) +" * "+ unit +" as V FROM "+ tableName +" WHERE IdPointMes = " + idPt + " AND DateTime >= FROM_UNIXTIME(" +  idPoints.get(idPt) + ") ) ";
				
			}
		}	
		// The outer SELECT wraps the union as U so ordering and LIMIT apply to all points together
		// rather than to each branch.
		sql += sqlEnd + " ORDER BY DateTime ASC LIMIT " + maxRows;		
		
		return sql;
	}


	/**
	 * Uses the first existing directory among /tmp/ and c:/temp/; if neither exists, f stays null.
	 */
	File exportZip(HashMap data){
		File f = null;		
				
		Date now = new Date(System.currentTimeMillis());
		String label = dateFormat.format(now);
		String fileName = "donnees" + label;
	
		// si bug out, liste parmis les rep par defaut
		String[] candidateDirs = {"/tmp/", "c:/temp/"};
		for (String cDir : candidateDirs){
			if (f == null && new File(cDir).isDirectory()){
				f = new File(cDir + fileName + ".zip");
			}
		}	
		
		final Map pointTypes = DatabaseManager.loadPointTypes();
		// Starts as a name no entry has, so the first row of each table opens that table's entry
		// and a table with no rows gets none.
		String lastEntryName = "nothing";

		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);
			
			int cumulatedRows = 0;			
			// rowsLeft carries over between tables: with maxRows 250, a first table yielding 100
			// rows leaves 150, which becomes the next query's LIMIT.
			int rowsLeft = maxRows;
			
			for (String paramName : (Set<String>)data.keySet()) {

				HashMap curParamData = (HashMap)data.get(paramName);
				
				if (curParamData == null || curParamData.isEmpty()) continue;

				String sql = buildQuery(paramName, curParamData, pointTypes, rowsLeft);
				
				Statement statement = DatabaseManager.getInstance(DatabaseManager.dataKey).createStatement();
							
				String entryName = paramName + "." + dateFormat.format(new Date(System.currentTimeMillis()))+ ".csv";
									
				try {
					ResultSet results = statement.executeQuery(sql);
					
					ResultSetMetaData rsmd = results.getMetaData();
					int colCount = rsmd.getColumnCount();
					
					// isBeforeFirst is false for an empty result, so an empty table writes nothing
					// and skips closeEntry.
					if (results.isBeforeFirst()){
						try {
							while (results.next()){
								
								if (--rowsLeft < 0) break;
								
								StringBuilder strb = new StringBuilder();
		
								strb.append(results.getString(1)).append(";");
								// Each CSV line is IdPointMes;DateTime;V; with every field ending
								// in a semicolon; DateTime is cut to its first 19 characters, the
								// yyyy-MM-dd HH:mm:ss part.
								strb.append(results.getString(2).substring(0,19)).append(";");

								for (int i=3; i<=colCount; i++){
									strb.append(results.getString(i)).append(";");
								}								
		
								strb.append("\n");
		
								// first item ?
								if (!lastEntryName.equals(entryName)){
									
									ZipEntry entry = new ZipEntry(entryName);	
									zos.putNextEntry(entry);
									lastEntryName = entryName;
								}
		
								// getBytes uses the platform default charset.
								zos.write(strb.toString().getBytes());
								++cumulatedRows;
							}	
							zos.closeEntry();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
					DatabaseManager.getInstance(DatabaseManager.dataKey).closeStatement(statement);	
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
			try {
				// Closing a zip that has no entries throws ZipException, so when no table yielded
				// rows the file is deleted and null returned, and uploadFile then sends nothing.
				zos.close();
				zos.flush();
			} catch (ZipException ze) {
				f.delete();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		return f;
	}

	/**
	 * Builds a sorted map of form fields holding login and password plus one field per reading. A
	 * value row becomes type[12][yyyy-MM-dd HH:mm:ss] → V; a radio row spreads columns 4 onward as
	 * trameRadio[12][time][column 3][1], [2] and so on. Two rows for the same point in the same
	 * second share a key, so the later one overwrites.
	 */
	TreeMap collectData(HashMap data){
		TreeMap correctData = new TreeMap();
		// Start link each data to correct name
		correctData.put("login", login);
		correctData.put("password", password);

		// Shared across types like rowsLeft in exportZip, so the LIMIT for each type shrinks by
		// the rows already taken.
		int recordsLeft = maxRecords;
		
		final Map pointTypes = DatabaseManager.loadPointTypes();
		
		for (String paramName : (Set<String>)data.keySet()) {

			HashMap curParamData = (HashMap)data.get(paramName);
			
			if (curParamData == null || curParamData.isEmpty()) continue;

			String sql = buildQuery(paramName, curParamData, pointTypes, recordsLeft);
			
			Statement statement = DatabaseManager.getInstance(DatabaseManager.dataKey).createStatement();
				
			try {
				ResultSet results = statement.executeQuery(sql);
				
				ResultSetMetaData rsmd = results.getMetaData();
				int colCount = rsmd.getColumnCount();
				
				while (results.next()){
					
					if (--recordsLeft < 0) break;
					
					String idx = results.getString("DateTime").substring(0,19);

					if (paramName.equals("trameRadio")){
						for (int i=4; i<=colCount; i++){
							correctData.put(paramName+"["+results.getString("IdPointMes")+"]["+idx+"]["+results.getString(3)+"][" + (i-3) +"]", results.getString(i));
						}
					} else {						
						correctData.put(paramName+"["+results.getString("IdPointMes")+"]["+idx+"]", results.getString("V"));
					}
				}	
				DatabaseManager.getInstance(DatabaseManager.dataKey).closeStatement(statement);	
			} catch (SQLException e) {
				e.printStackTrace();
			}				
		}
		
		return correctData;
	}
	
	
	// sens local -> serveur
	void sendData( Map data ) {
		String urlHref = "http://" +  host + basePath + phpScript + "?ask=sendData";
		PostMethod httpPost = new PostMethod(urlHref);

		if (authEnabled){
			httpPost.setDoAuthentication(true);
		}

		// The map from collectData always holds login and password, so two entries mean no
		// readings and no request is made.
		if (data.size() > 2){
			for (String key : (Set<String>)data.keySet()) {
				// Each value is cast to String before being added as a form field.
				httpPost.addParameter(key, (String)data.get(key));
			}
			synchronized (createClient()){
				try {
					int statusCode = createClient().executeMethod(httpPost);
					if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK){
						String response = httpPost.getResponseBodyAsString();
						if (response.length() > 0) {
							System.out.println(httpPost.getResponseBodyAsString());
						}
					}
				} catch (IOException e) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
				} finally {
					httpPost.releaseConnection();
				}
			}
		}
	}

	// download update package. Returns null if none.
	public File downloadPackage(){
			
		File ret = null;
		
		String urlHref = "http://" +  host + basePath + "maintenance.php";
		PostMethod httpPost = new PostMethod(urlHref);

		if (authEnabled){
			httpPost.setDoAuthentication(true);
		}
		
		httpPost.addParameter("login", login);
		httpPost.addParameter("password", password);		
		httpPost.addParameter("demande", "package");
		
		HashMap infos = DatabaseManager.getInstance(DatabaseManager.configKey).loadConfig();
		for (String key : new String[]{"IdTorlavelBox"}){
			if (infos.containsKey(key)){
				httpPost.addParameter(key, (String)infos.get(key));
			}
		}
		synchronized (createClient()){
			try {
				// get code
				int statusCode = createClient().executeMethod(httpPost);
				if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK){
					
					// A name built from the current milliseconds in the system temp directory
					// keeps each download in its own file.
					File packDest = new File(System.getProperty("java.io.tmpdir")+ File.separator + "pack." + System.currentTimeMillis() +".zip");
					
					// cp data from server to local
					BufferedOutputStream oos = new BufferedOutputStream(new FileOutputStream(packDest));
					BufferedInputStream ois = new BufferedInputStream(httpPost.getResponseBodyAsStream());
					
					int offset = 0, len = 0;
					byte[] buffer = new byte[100];
					// Copies the body 100 bytes at a time until read returns -1.
					while((offset = ois.read(buffer)) > 0){
						oos.write(buffer, 0, offset);
					}
					oos.flush();
						
					// vérif
					if (packDest.exists()){
						ret = packDest;
					}
				}
			} catch (IOException e) {
				Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
			} finally {
				httpPost.releaseConnection();
			}
		}
		return ret; 
	}
	
	/**
	 * Reports an update result to the maintenance script; message and isuer are optional and sent
	 * only when not null, isuer under the field "erreur". A non-blank 200 body is printed.
	 */
	public void sendPackageReturn(String message, String isuer){
		
		String urlHref = "http://" +  host + basePath + "maintenance.php";
		PostMethod httpPost = new PostMethod(urlHref);

		if (authEnabled){
			httpPost.setDoAuthentication(true);
		}
		
		httpPost.addParameter("login", login);
		httpPost.addParameter("password", password);		
		httpPost.addParameter("demande", "retour_package");
		
		if (message != null){
			httpPost.addParameter("message", message); 
		}
		if (isuer != null){
			httpPost.addParameter("erreur", isuer);
		}
		
		// The box id is added only when the stored config holds it.
		HashMap infos = DatabaseManager.getInstance(DatabaseManager.configKey).loadConfig();
		for (String key : new String[]{"IdTorlavelBox"}){
			if (infos.containsKey(key)){
				httpPost.addParameter(key, (String)infos.get(key));
			}
		}
		synchronized (createClient()){
			try {
				int statusCode = createClient().executeMethod(httpPost);
				if (statusCode == org.apache.commons.httpclient.HttpStatus.SC_OK){
					String response = httpPost.getResponseBodyAsString();
					if (response.trim().length() > 0) {
						System.out.println(httpPost.getResponseBodyAsString());
					}
				}
			} catch (IOException e) {
				Logger.getLogger("org.torlavel").log(Level.SEVERE, e.getClass().getCanonicalName());
			} finally {
				httpPost.releaseConnection();
			}
		}
		return;
	}


}
