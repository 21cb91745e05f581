/*
 * Follows wvdial's output line by line on its own thread and turns known messages into a
 * connection state. Callers poll that state through isStarting, isOnline, isFailed and
 * getConnectionState. Each line is trimmed, appended to the output buffer and logged, then tested
 * against every known message in turn, so later matches overwrite earlier ones. Along the way the
 * monitor keeps the last positive signal level and the pppd pid. When pppd reports its traffic
 * while online, it queues a history row holding the bytes sent and received, the elapsed time and
 * the signal. Once the stream ends or fails, the state becomes STATE_STOPPED.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cette classe lit la sortie de wvdial pour suivre l'état de la connexion du modem
 * et enregistrer les volumes échangés en fin de connexion.
 */
class WvdialMonitor extends Thread {

    InputStream input;
    boolean running = true;
    private int state = STATE_IDLE;
    public static int STATE_IDLE = 0;
    public static int STATE_DIALING = 1;
    public static int STATE_STARTING = 2;
    public static int STATE_ONLINE = 3;
    public static int STATE_CLOSING = 4;
    public static int STATE_TIMEOUT = 5;
    public static int STATE_NO_MODEM = 6;
    public static int STATE_BAD_INIT = 7;
    public static int STATE_BUSY = 8;
    public static int STATE_NO_CARRIER = 9;
    public static int STATE_STOPPED = 10;
    public static int STATE_BAD_CONFIG = 11;
    /**
     * Stays -1 until a 'Pid of pppd:' line is seen; signal likewise stays -1 until a positive +CSQ
     * value arrives.
     */
    private int pid = -1;
    private int signal = -1;
    protected boolean logEnabled = true;
    /**
     * Start of monitoring, used to fill the running-time column of the history row.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Lines are appended with no separator between them.
     */
    protected StringBuilder output = new StringBuilder();

    public WvdialMonitor(InputStream input, boolean log) {
        this.input = input;
        this.logEnabled = log;
    }

    public boolean isStarting() {
        return state == STATE_IDLE || state == STATE_DIALING || state == STATE_STARTING;
    }

    void stopMonitoring() {
        this.running = false;
    }

    boolean isOnline() {
        return state == STATE_ONLINE;
    }

    /**
     * True for every state other than idle, dialing, starting and online, so closing and stopped
     * count as failed.
     */
    boolean isFailed() {
        return (!isStarting() && !isOnline());
    }

    public int getConnectionState() {
        return state;
    }

    public int getPid() {
        return pid;
    }

    void log(String string) {
        if (logEnabled) {
            try {
                // Wraps System.out in an autoflushing UTF-8 stream so accented messages print as
                // UTF-8; the fallback prints through System.out's own encoding.
                new PrintStream(System.out, true, "UTF-8").println(DatabaseManager.getInstance(DatabaseManager.dataKey).formatDate(System.currentTimeMillis()) + " : " + string);
            } catch (UnsupportedEncodingException ex) {
                System.out.println(DatabaseManager.getInstance(DatabaseManager.dataKey).formatDate(System.currentTimeMillis()) + " : " + string);
            }
        }
    }

    String getOutput() {
        return output.toString();
    }

    @Override
    public void run() {
        while (running) {
            try {
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputReader);
                String line = null;
                // running is tested only after a line arrives, so stopMonitoring takes effect on
                // the next line or at the end of the stream.
                while ((line = reader.readLine()) != null && running) {
                    line = line.trim();
                    output.append(line);
                    log(line);
                    if (line.contains("+CSQ:")) {
                        // Assumes the line starts with +CSQ: and drops its first 5 and last 3
                        // characters: '+CSQ: 18,99' gives ' 18', hence 18. A value of zero is not
                        // kept.
                        int sig = Integer.parseInt(line.substring(5, line.length() - 3).trim());
                        if (sig > 0) {
                            signal = sig;
                        }
                    }

                    if (line.contains("No Carrier!  Trying again.")) {
                        state = STATE_NO_CARRIER;
                        log("Err : erreur no carrier ... oh putain.");
                    }

                    if (line.contains("Bad init string")) {
                        state = STATE_BAD_INIT;
                        log("Err : Modem non initialisé.");
                    }

                    // At most one of busy or no-modem is set for a line, and busy wins when both
                    // texts appear.
                    if (line.contains("Device or resource busy")) {
                        state = STATE_BUSY;
                        log("Err : Modem occupé.");
                    } else if (line.contains("Cannot open /dev/gsmmodem")) {
                        state = STATE_NO_MODEM;
                        log("Err : Modem non branché.");
                    }
                    if (line.contains("Carrier detected.  Waiting for prompt.")) {
                        state = STATE_DIALING;
                        log("Info : connexion initiée.");
                    }

                    if (line.contains("Pid of pppd:")) {
                        String[] sp = line.split(":");
                        if (sp.length > 1) {
                            // Takes the text after the last colon: 'Pid of pppd: 1234' gives 1234.
                            pid = Integer.parseInt(sp[sp.length - 1].trim());
                        }
                        log("Info : connexion en cours.");
                        state = STATE_STARTING;
                    }

                    if (line.contains("Timed out while dialing.  Trying again.")) {
                        state = STATE_TIMEOUT;
                        log("Err : modem muet.");
                    }
                    // A DNS line counts only after the pid line has moved the state to starting.
                    if (line.contains("DNS") && state == STATE_STARTING) {
                        log("Info : pppd lancé, connexion établie.");
                        state = STATE_ONLINE;
                    }

                    if (line.contains("pppd: Sent") && state == STATE_ONLINE) {
                        // la ligne donne le nombre d'octets envoyés puis reçus.
                        state = STATE_CLOSING;
                        log("Info : fermerture de pppd.");
                        // For 'pppd: Sent 1200 bytes, received 3400', group 1 is 1200 and group 2
                        // is 3400; the words between them match the letter, comma and whitespace
                        // class.
                        Pattern pattern = Pattern.compile("pppd: Sent (\\d+) [A-Za-z,\\s]+ (\\d+)");
                        Matcher m = pattern.matcher(line);
                        while (m.find()) {
                            if (m.groupCount() >= 2) {
                                DatabaseManager.getInstance(DatabaseManager.dataKey).enqueue("INSERT INTO " + DatabaseManager.historiqueTable + "(DateTime,Sent,Received,Runing_time,Signal) values ( '"
                                        + DatabaseManager.formatDate(System.currentTimeMillis()) + "' , "
                                        + m.group(1) + " , " + m.group(2) + "," + (System.currentTimeMillis() - startTime) + "," + signal + ")");
                            }
                        }
                    }

                    if (line.contains("Connection terminated")) {
                        state = STATE_CLOSING;
                        log("Info : connexion fermée.");
                    }

                    if (line.contains("(exit code = 16)")) {
                        state = STATE_BAD_CONFIG;
                        log("Info : connexion mal configurée dans wvdia.conf ?");
                    }
                }
            } catch (IOException e) {
            }
            // Reached at the end of the stream or after a read error, which is swallowed; the
            // outer loop then exits because running is cleared.
            state = STATE_STOPPED;
            running = false; // wvdial's output is over: nothing more to read
        }
    }
}
