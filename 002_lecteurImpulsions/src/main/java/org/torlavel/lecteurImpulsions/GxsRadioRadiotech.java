package org.torlavel.lecteurImpulsions;

public class GxsRadioRadiotech extends VxsImpulsionsRadio {

    /**
     * "G" is passed as this point's letter to the parent.
     */
    public GxsRadioRadiotech(int idPointMes, int pas, double ratioC, int numeroModule, boolean isAfficheTpsReel) {
        super(idPointMes, "G", pas, ratioC, numeroModule, isAfficheTpsReel);
    }

    /**
     * Les trames dont le compteur d'impulsions change sont retenues. Lorsque
     * le compteur ne change plus, on considère que toutes les variations de
     * compteur consécutives font partie d'un même intervalle : la durée entre
     * la première et la dernière trame retenue est répartie entre les
     * impulsions comptées, puis seule la dernière trame est conservée.
     *
     * @param t une nouvelle trame radio
     */
    @Override
    public void processTrame(TrameRadio t) {

        // The first frame sets the start of the measure and opens the list.
        if (lastTrameRetenue == null) {
            miniMe.setDebut(t.getDateReception().getTime());
            lastTrameRetenue = t;
            listeTrame.add(lastTrameRetenue);
        } else if (t.getTrControl() != lastTrameRetenue.getTrControl()) {

            long n = 0;
            long tps = t.getDateReception().getTime() - lastTrameRetenue.getDateReception().getTime();

            // Si le compteur est inférieur au précédent, il a rebouclé (compteur sur 24 bits)
            if (t.getNbImp() > lastTrameRetenue.getNbImp()) {
                n = t.getNbImp() - lastTrameRetenue.getNbImp();
            } else if (t.getNbImp() < lastTrameRetenue.getNbImp()) {
                // Example: previous 0xFFFFFE, new 0x000001 gives n = 1 - (0xFFFFFE - 0x1000000) =
                // 3.
                n = t.getNbImp() - (lastTrameRetenue.getNbImp() - 0x1000000L);
            }

            if (n > 0) {
                listeTrame.add(t);
                lastTrameRetenue = t;
            } else if (listeTrame.size() > 1) {

                n = listeTrame.getLast().getNbImp() - listeTrame.getFirst().getNbImp();
                tps = listeTrame.getLast().getDateReception().getTime() - listeTrame.getFirst().getDateReception().getTime();

                double moyenne = (double) tps / n;

                // Example: tps 1000, n 3, divisionEntier giving 333. Intervals are 333, 333, then
                // 1000 - 666 = 334. The last interval takes the remainder, so the sum always
                // equals tps.
                int dureeImp = divisionEntier(tps, n);
                double ajout = moyenne - dureeImp;
                long counter = 0;
                double decallage = ajout;

                // A single impulse gets the fractional mean directly.
                if (n == 1) {
                    if (modeVerbose) {
                        System.out.println("On ajoute un interval de " + moyenne + " ms");
                    }
                    miniMe.ajouteIntervale(moyenne);
                } else {
                    for (int i = 0; i < n - 1; i++) {

                        int p = dureeImp;
                        if (decallage > 1.0) {
                            p++;
                            decallage -= 1.0;
                        }

                        if (modeVerbose) {
                            System.out.println("On ajoute un interval de " + p + " ms");
                        }
                        miniMe.ajouteIntervale(p);

                        counter += p;
                        decallage += ajout;
                    }
                    if (modeVerbose) {
                        System.out.println("On ajoute un interval de " + (tps - counter) + " ms");
                    }
                    miniMe.ajouteIntervale(tps - counter);
                }

                // On ne conserve que la dernière trame et on vide le reste.
                TrameRadio pT = listeTrame.removeLast();
                listeTrame.clear();
                listeTrame.add(pT);
            }
        }

        // Dans tous les cas, on mémorise la dernière trame reçue
        lastTrameRecue = t;
    }

}
