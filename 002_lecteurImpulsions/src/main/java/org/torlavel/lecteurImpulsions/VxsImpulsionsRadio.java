/*
 * Turns radio frames that carry a cumulative pulse counter into individual pulse intervals, which
 * it hands to an inner wired-pulse processor. Frames come in through addTrame into a queue that is
 * locked on itself. run starts the inner processor on its own thread, then drains the queue every
 * 100 ms into processTrame. processTrame keeps a list of retained frames and counts the pulses
 * between the first and last of them with differenceNbImp. It splits the elapsed milliseconds into
 * per-pulse intervals, then cuts the list back to its last frame. The constructor replays stored
 * frames from the database, from 0 or from the last minute value already held.
 */
package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VxsImpulsionsRadio extends Vxs implements DonneesFormatees, VxsRadio {

    int numeroModule;
    /**
     * Last frame whose control value differed from the one before it; frames repeating its control
     * value are ignored.
     */
    TrameRadio lastTrameRetenue;
    /**
     * Last frame seen whatever its control value, used only by getInfos for the age report.
     */
    TrameRadio lastTrameRecue;
    /**
     * Frames gathered since the last split; after a split it holds only the frame that closed it.
     */
    LinkedList<TrameRadio> listeTrame = new LinkedList();
    /**
     * Handoff queue between addTrame callers and the run thread; every access is synchronized on
     * the list itself.
     */
    LinkedList<TrameRadio> listeTrame2process = new LinkedList();
    SimpleDateFormat sdfMilliSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH);
    boolean modeVerbose = false;
    VxsImpulsionsFilaire miniMe;

    public VxsImpulsionsRadio(int idPointMes, String firstLetterDb, int pas, double ratioC, int numeroModule, boolean isAfficheTpsReel) {
        super(idPointMes, firstLetterDb, isAfficheTpsReel);
        miniMe = new VxsImpulsionsFilaire(idPointMes, firstLetterDb, pas, ratioC, isAfficheTpsReel);
        this.numeroModule = numeroModule;
        lastTrameRecue = null;
        if (modeVerbose) {
            System.out.println("On creer un " + firstLetterDb + "Xs radio avec un ratio de " + ratioC + "");
        }
        // Si la liste des valeur est vide, on va essayer de la remplir avec ce qui se trouve depuis toujours dans la bd
        if (v1m.isEmpty()) {
            // With no minute values yet, the replay starts at timestamp 0, i.e. everything stored
            // for this point and module.
            Db.getInstance(Db.TYPE_DATA).processAllTrameRadioFrom(idPointMes, numeroModule, 0L, this);
        } else {
            Db.getInstance(Db.TYPE_DATA).processAllTrameRadioFrom(idPointMes, numeroModule, v1m.lastKey(), this);
        }
    }

    @Override
    public long getNumeroModule() {
        return numeroModule;
    }

    @Override
    public String getInfos() {
        if (lastTrameRecue != null) {
            // Age is integer-divided to whole seconds, e.g. 2500 ms gives 2 sec.
            return "Derniere trame : " + lastTrameRecue.toString() + "\nRecue il y a " + ((new Date()).getTime() - lastTrameRecue.getDateReception().getTime()) / 1000 + " sec.";
        }
        return "Pas d'infos a donner !";
    }

    /**
     * Truncates toward zero, e.g. 1003 / 4 gives 250.
     */
    int divisionEntier(long x, long y) {
        return (int) (x / y);
    }

    @Override
    public String getType() {
        return firstLetterDb + "xs";
    }

    @Override
    public void addTrame(TrameRadio t) {
        synchronized (listeTrame2process) {
            listeTrame2process.add(t);
        }
    }

    @Override
    public void arreter() {
        super.arreter();
        miniMe.arreter();
    }

    @Override
    public void run() {
        // miniMe traite les intervalles mis en file par ajouteIntervale (GxsRadioRadiotech)
        new Thread(miniMe).start();
        while (running) {
            // The lock is held for the whole drain, so addTrame blocks until every queued frame
            // has been processed.
            synchronized (listeTrame2process) {
                while (!listeTrame2process.isEmpty()) {
                    processTrame(listeTrame2process.removeFirst());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(VxsImpulsionsRadio.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The counter is treated as 24-bit: when t2 is lower, t1 is shifted down by 0x1000000, e.g.
     * t1=0xFFFFFE, t2=1 gives 1-(-2)=3.
     */
    long differenceNbImp(TrameRadio t1, TrameRadio t2) {
        long n = 0;
        if (t1.getNbImp() <= t2.getNbImp()) {
            n = t2.getNbImp() - t1.getNbImp();
        } else {
            // On change de tranche, on ajoute 24 bits (0x1000000)
            n = t2.getNbImp() - (t1.getNbImp() - 0x1000000);
        }
        return n;
    }

    public void processTrame(TrameRadio t) {
        if (modeVerbose) {
            System.out.printf("Je bosse sur la trame %s %s imp le %s\n", t.getIdModule(), t.getNbImp(), t.getDateReception());
        }

        // The first frame only sets the start time of the inner processor; later frames act only
        // if their control value changed.
        if (lastTrameRetenue == null) {
            miniMe.setDebut(t.getDateReception().getTime());
            lastTrameRetenue = t;
            listeTrame.add(t);
        } else if (t.getTrControl() != lastTrameRetenue.getTrControl()) {

            // On retire la derniere trame si elle n'apporte aucune impulsion et qu'on a au moins 3 trames
            if ((listeTrame.size() > 2) && (differenceNbImp(listeTrame.getLast(), t) == 0)) {
                // A trailing frame with the same count as t is replaced by t, so the list end
                // moves to the newest reception time for that count.
                TrameRadio tt = listeTrame.removeLast();
                if (modeVerbose) {
                    System.out.printf("J'ai decidé de virer %s %s imp de %s\n", tt.getIdModule(), tt.getNbImp(), tt.getDateReception());
                }
            }
            listeTrame.add(t);
            long tps = t.getDateReception().getTime() - lastTrameRetenue.getDateReception().getTime();
            lastTrameRetenue = t;
            if (listeTrame.size() > 1) {
                long n = differenceNbImp(listeTrame.getFirst(), listeTrame.getLast());

                if (n > 0) {
                    tps = listeTrame.getLast().getDateReception().getTime() - listeTrame.getFirst().getDateReception().getTime();
                    // Example: tps=1003 ms over n=4 pulses gives 250.75 ms; averages of 10 ms or
                    // less are not split, and the list keeps growing.
                    double intervalMoyen = (1.0 * tps) / n;
                    int dureeImp;
                    double ajout;
                    if (intervalMoyen > 10) {
                        // Whole-millisecond part (250 in the example); ajout keeps the fraction
                        // (0.75).
                        dureeImp = divisionEntier(tps, n);
                        ajout = intervalMoyen - dureeImp;

                        if (modeVerbose) {
                            System.out.println(n + " tops entre " + sdfMilliSec.format(listeTrame.getFirst().getDateReception()) + " et " + sdfMilliSec.format(listeTrame.getLast().getDateReception()) + " => " + tps + "ms => " + intervalMoyen + "ms");
                        }
                        long counter = 0;
                        double decallage = ajout;

                        if (n == 1) {
                            if (modeVerbose) {
                                System.out.println("On ajoute un interval de " + intervalMoyen + " ms");
                            }
                            miniMe.addValue(intervalMoyen);
                        } else {
                            // On repartit les millisecondes restantes au fil des intervalles
                            for (int i = 0; i < n - 1; i++) {
                                int p = dureeImp;
                                if (decallage > 1) {
                                    p++;
                                    decallage -= 1;
                                }
                                if (modeVerbose) {
                                    System.out.println("On ajoute un interval de " + p + " ms");
                                }
                                miniMe.addValue(p);
                                counter += p;
                                decallage += ajout;
                            }
                            if (modeVerbose) {
                                System.out.println("On ajoute un interval de " + (tps - counter) + " ms");
                            }
                            miniMe.addValue(tps - counter);
                        }
                        // On vide tout sauf le dernier (qu'on vien d'ajouter).
                        TrameRadio pT = listeTrame.removeLast();
                        listeTrame.clear();
                        listeTrame.add(pT);
                    }
                }
            }
        }
        lastTrameRecue = t;
    }
}
