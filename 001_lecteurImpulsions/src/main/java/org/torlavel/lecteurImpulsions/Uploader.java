/*
 * Runs one upload pass. The constructor loads the reader configuration and builds a server client
 * capped by the defaults. upload sends the points grouped by type, then uploads files and runs
 * maintenance. main reads --config and --gprs, where --gprs selects a ModemConnection as the
 * defaults, and it always exits the JVM.
 */
package org.torlavel.lecteurImpulsions;

import java.util.HashMap;

/**
 * Class managing data upload applying reader configuration.
 */
public class Uploader {
	ReaderDefaults defaults;
	ServerClient client;
	long startTime;

	/**
	 * Get configuration an prepare upload environment.
	 * @param configName name of file to read configuration from
	 * @param clientParams object holding and managing connection parameters
	 */	
	public Uploader(String configName, ReaderDefaults clientParams) {
		ImpulsionReader.getInstance(configName);

		defaults = clientParams;

		client = ImpulsionReader.peekInstance().buildUploader();
		client.setMaxRecords(defaults.getDefaultInterval());
		client.setMaxRows(defaults.getDefaultLimit());

		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Launch data transmission to the server. 
	 */
	void upload() {
		System.out.println("Demarrage du processus d'upload le " + DatabaseManager.formatDate(startTime));
		if (defaults != null && client != null) {
			// acceptsDefault gates the whole transfer; when it fails only a message is printed,
			// but defaults.reset still runs.
			if (defaults.acceptsDefault()) {
				HashMap pts = ImpulsionReader.peekInstance().queryPointsByType();
				client.setHost(defaults.normalize(client.getHost()));
				System.out.println("La connexion est etablie, j'envoie les donnees.");

				HashMap results = client.sendData(pts);
				// A null result skips the index fetch and the file upload, while maintenance below
				// still runs.
				if (results != null) {
					if (defaults.isEnabled()) {
						client.fetchLastIndexes(client.collectData(results));
					}
					client.uploadFile(results);
				}
				
				Maintenance m = new Maintenance(client);
				m.runMaintenance();
			} else {
				System.out.println("Je n'ai pas pu ouvrir la connexion.");
			}
			defaults.reset();
			System.out.println("Fin du processus d'upload du " + DatabaseManager.formatDate(startTime));
		} else {
			System.out.println("Problème avec la définition de l'upload.");
		}
	}

	/**
	 * 
	 * @param args
	 *            --config [configName], --gprs
	 */
	public static void main(String[] args) {
		int l = args.length;
		String configName = "";
		boolean gprs = false;
		
		for (int i = 0; i < l; i++) {
			// A later --config replaces an earlier one; a trailing --config with no value is
			// ignored.
			if (args[i].equalsIgnoreCase("--config") && i + 1 < l) {
				configName = args[i + 1];
			}
			if (args[i].equalsIgnoreCase("--gprs")) {
				gprs = true;
			}			
		}
		
		// Without a configuration name no upload happens, yet the process still exits with status
		// 0.
		if (!configName.isEmpty()) {
			ReaderDefaults defaults = null;
			
			if (gprs) {
				defaults = new ModemConnection();
			} else {
				defaults = new ReaderDefaults();
			}
			
			(new Uploader(configName, defaults)).upload();
		}
		
		System.exit(0);
	}
}
