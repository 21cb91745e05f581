package org.torlavel.lecteurImpulsions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CarteAcquisitionFactice extends CarteAcquisitionExe {

	private double periode;
	private double deltaV;
	int palier;

	/**
	 * 
	 * @param basePeriode
	 *            periode en ms
	 * @param pourcentageVariationPeriod
	 *            pourcentage de variation de la periode
	 */
	public CarteAcquisitionFactice(double basePeriode, double pourcentageVariationPeriod,int palier) {
		// Device 1 with an empty path. The executable is never launched because demarrerEcoute is
		// overridden.
		super("",1.0f,1);
		periode = basePeriode;
		// For example, a period of 1000 ms with 10 % gives deltaV 100, so intervals fall between
		// 1000 and 1100 ms.
		deltaV = (basePeriode * pourcentageVariationPeriod) / 100;
		this.palier = palier;
	}

	@Override
	public void demarrerEcoute() {

			long time = System.currentTimeMillis();
			for (VxsImpulsionsFilaire p : listePxs) {
				new Thread(p).start();
			}

			while (running) {
				/**
				 * 1) Tirer le tps d'attente jusqu'à la prochaine impulsion
				 * 2) Tirer le nombre d'impulsions a emettre (palier)
				 * 3) Emettre les impulsions
				 * 4) Attendre
				 * 5) revenir à 1)
				 */
				long prochainInterval = Math.round(this.periode + Math.random() * this.deltaV);

				int p = 1;
				if(palier > 1)
				{
					// p falls between 0 and palier/2 and is raised to 1 if it is 0. For example,
					// palier 10 gives 1 to 5.
					p = Math.round((palier * (0.5f * (float)Math.random())));
				}
				if(p==0)
					p++;
				for(int j =0;j < p;j++)
				{
					time += prochainInterval;
					// Every channel gets the same simulated top.
					for (int i = 0; i < listePxs.size(); i++) {
						addTop(i, time);
					}
				}
				
				try {
					sleep(prochainInterval*p);//Attendre la duree simulee
				} catch (InterruptedException ex) {
					Logger.getLogger("org.torlavel").log(Level.SEVERE, null, ex);
				}
			}
		}
}
