/*
 * Refreshes the console once per second while the launcher runs, clearing the screen and then
 * printing each configured Vxs with its type, measurement point id and info text, separated by
 * dashed lines.
 */
package org.torlavel.lecteurImpulsions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AfficheurInfo extends Thread {

    Launcher threadSource = null;
    final int frequence = 1000;  // Periode d'affichage en ms

    public AfficheurInfo(Launcher l) {
        threadSource = l;
    }

    @Override
    public void run() {
        String texte = "";
        // The loop ends only once Launcher reports it is no longer running, checked once per
        // period.
        while (threadSource.isRunning()) {
            // ANSI escape sequence that clears the terminal before each redraw.
            System.out.println("\033[2J");
            texte = "";
            for (DonneesFormatees d : GestionnaireConfig.getInstance().getVxs().values()) {
                texte += "--------------------------------------------------------------------------------------\n";
                texte += d.getType() + " : IdPointMes " + d.getIdPointMes() + "\n";
                texte += d.getInfos() + "\n";
            }
            System.out.println(texte);
            try {
                this.sleep(frequence);
            } catch (InterruptedException ex) {
                Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
            }

        }
    }
}
