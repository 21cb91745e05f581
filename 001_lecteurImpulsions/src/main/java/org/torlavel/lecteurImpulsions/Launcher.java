/*
 * Single-instance entry point. The constructor picks a base directory, claims a pid file and sets
 * up file logging. It then has the ImpulsionReader singleton build the acquisition devices and
 * loads an energy profile for each measurement. start() runs the devices only if the pid file was
 * created, at least one device exists and the license check passes again. stop() shuts down the
 * devices, then the runnable meters, then both database managers. If the pid file already exists,
 * nothing is initialised and start() does nothing.
 */
package org.torlavel.lecteurImpulsions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Starting point of application, manage lifecycle of ImpulsionReader object.
 * 
 */
public class Launcher {
	static String basePath;
	ArrayList points = new ArrayList();
	private boolean running = true;
	File pidFile;
	boolean pidCreated = false, ready = false;
	 
	/**
	 * Initialize application environment and init log file.
	 */
	public Launcher() {
		// initialisation
		String paths[] = {"/home/operator/lecteurImpulsion", System.getProperty("user.dir") + File.separator};
		boolean pathFound = false;
		// The first existing candidate wins and gets a trailing slash; if none exists, basePath
		// keeps its previous value.
		for (String l: paths) {
			if (new File(l).exists()) {
				if (!pathFound) {
					basePath = l;
					if (!basePath.endsWith("/")) {
						basePath += "/";
					}
					pathFound = true;
				}
			}
		}
		Logger.getLogger("org.torlavel").setLevel(Level.ALL);
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		pidFile = new File("/var/run/lecteurImpulsion.pid");
		try {
			// createNewFile fails when the file already exists, which leaves pidCreated false and
			// blocks all further setup.
			if (!pidFile.createNewFile()) {
				System.out.println("\n" + 
						"****************************************************\n" +
						"Le fichier " + pidFile.getCanonicalPath() + " existe. Une instance du programme est probablement deja en cours, je sors.");
			} else {
				// The runtime name is taken in the usual pid@host form, and only the part before
				// '@' is written.
				if (runtimeName.indexOf('@') > 0) {
					FileWriter fw = new FileWriter(pidFile);
					fw.write(runtimeName.substring(0, runtimeName.indexOf('@')));
					fw.close();

					System.out.println("Je créer mon fichier pid " + pidFile.getAbsolutePath());
				}

				pidFile.deleteOnExit();
				pidCreated = true;
			}
		} catch (IOException ex) {
			Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
		}

		if (pidCreated) {
			try {
				Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "/bin/rm -rf /var/lock/LCK*"});
			} catch (IOException ex) {
				Logger.getLogger("org.torlavel").log(Level.WARNING, ex.getMessage());
			}

			// On failure the log file is retried under two fallback base directories in turn.
			// basePath keeps the last one tried, and that is the path handed to ImpulsionReader.
			try {
				initLogFile();
			}
			catch (IOException ex) {
				basePath = "/home/operator/site/lecteurImpulsion/";
				try {
					initLogFile();
				}
				catch (IOException ex2) {
					basePath = "/home/station/lecteurImpulsion/";
					try {
						initLogFile();
					}
					catch (IOException ex3) {
						ex3.printStackTrace();
					}
				}
			}

			Logger.getLogger("org.torlavel").log(Level.INFO, "Demarrage de lecteurImpulsion V{0} du {1}", new Object[]{8.72f, "27 June 2014 16h33"});

			ImpulsionReader.getInstance(basePath);

			points = ImpulsionReader.peekInstance().buildDevices();

			// An empty device list stops at once and leaves ready false, so start() launches
			// nothing.
			if (points.isEmpty()) {
				Logger.getLogger("org.torlavel").info("Aucune entrée configurée dans le xml ou en base de données, je m'arrête.");
				stop();
			} else {
				ready = true;

				if (ImpulsionReader.peekInstance().getMeasurements() != null) {
					int tailleFenetreTempsReel = 20;
					try {
						String s = ImpulsionReader.peekInstance().getConfigValue("tailleFenetreTempsReel");
						tailleFenetreTempsReel = Integer.parseInt(s);
					} catch (NumberFormatException ex) {}
					String pathTempsReel = ImpulsionReader.peekInstance().getConfigValue("pathTempsReel");

					// Each EnergyProfile loads itself from the configuration database in its
					// constructor; the object is not kept.
					for (ImpulseSeries l: (LinkedList<ImpulseSeries>)ImpulsionReader.peekInstance().getMeasurements()) {
						
						new EnergyProfile(l.getPointId());
						
					}
				} else {
					System.out.println("Aucune entrée configurée pour être affichée.");
					
				}

				if (ImpulsionReader.peekInstance().isShowingInfo()) {
					// Démarrage du thread de visualisation de l'état du processus
					(new StatusDisplay(this)).start();
				}
			}
		}
	}

	/**
	 * Check if program is running normally.
	 * @return true if running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Launch objects handling acquisition devices and runnable meters.
	 */
	public void start() {
		
		if (pidCreated && ready) {
			if (LicenseChecker.isLicenseValid()) {
				running = true;
				(new SourceStopper(this, this, pidFile)).start();

				for (AcquisitionDevice p: (ArrayList<AcquisitionDevice>)points) {
					p.start();
				}
			}
		}
	}

	/**
	 * Stop all thread launch by the program.
	 */
	public void stop() {
		// All devices are signalled first and only then joined, so none waits on another before
		// receiving its stop request.
		for (AcquisitionDevice p: (ArrayList<AcquisitionDevice>) points) {
			p.stopAll();
		}

		for (AcquisitionDevice p: (ArrayList<AcquisitionDevice>) points) {
			try {
				p.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// Cleared before the runnable meters and database managers stop, so isRunning turns false
		// while shutdown continues.
		running = false;

		for (MeterSeries p: (List<MeterSeries>) ImpulsionReader.peekInstance().getRunnables()) {
			p.stop();
		}

		DatabaseManager.getInstance(DatabaseManager.dataKey).stop();
		DatabaseManager.getInstance(DatabaseManager.configKey).stop();
		Logger.getLogger("org.torlavel").info("Arret de lecteurImpulsion");

		System.out.println();
	}

	/**
	 * Create/open error file log 
	 * @throws IOException if file can't be created
	 */
	public static void initLogFile() throws IOException {
		// Appends to error.log under basePath with a 10000-byte limit and a single file; level ALL
		// lets every record reach this handler.
		FileHandler fh = new FileHandler(basePath + "/" + "error.log", 10000, 1, true);
		fh.setFormatter(new SimpleFormatter());
		fh.setLevel(Level.ALL);
		Logger.getLogger("org.torlavel").addHandler(fh);
	}

	/**
	 * Start application.
	 * @param args to set
	 */
	public static void main(String[] args) {
		System.out.println("Lancement de lecteurImpulsions");

		System.setProperty("java.awt.headless", "true");
		// A failed license check here logs message 1 and never constructs the Launcher.
		if (LicenseChecker.isLicenseValid()) {
			(new Launcher()).start();
		} else {
			Logger.getLogger("org.torlavel").log(Level.SEVERE, ErrorMessages.messageFor(1));
		}
	}

}
