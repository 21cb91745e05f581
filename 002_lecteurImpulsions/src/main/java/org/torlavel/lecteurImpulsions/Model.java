package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.TreeMap;

/**
 * Forecast parameters for one measuring point. A value of -1 means not loaded.
 */
public class Model {

    /**
     * La prévision attendue
     */
    TreeMap<Long, Float> prevision;
    /**
     * Le formateur qui permet de convertir la données issu de la bdd
     */
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * L'indentifiant du point de mesure X
     */
    int idPointMes;
    /**
     * La consommation espérée hors chauffage.
     */
    double energieHorsChauffage = -1;
    /**
     * Le coefficient de chauffage
     */
    int coeffChauffage = -1;
    /**
     * La température de l'eau en dessous de laquelle le circuit chauffe (input
     * ?)
     */
    float tempSeuilChauffage = -1;
    /**
     * Le ratio de baisse espérée suite aux opérations d'amélioration. Si -0.24,
     * alors 24% de baisse.
     */
    double ratioBaisseEspere = 0;

    public Model(int idPointMes) {
        prevision = new TreeMap<>();
        this.idPointMes = idPointMes;
        // The config database fills the fields through chercheModel. Any field it does not set
        // keeps its initial value.
        Db.getInstance(Db.TYPE_CONFIG).chercheModel(this);
    }

    public int getIdPointMes() {
        return idPointMes;
    }

    public void setCoeffChauffage(int cChauffage) {
        coeffChauffage = cChauffage;
    }

    public void setTempSeuilChauffage(float temp) {
        tempSeuilChauffage = temp;
    }

    public void setEnergieHorsChauffage(double conso) {
        energieHorsChauffage = conso;
    }

    /**
     * A decrease is negative: -0.24 means a 24% decrease.
     */
    public void setRatioBaisseEspere(double d) {
        ratioBaisseEspere = d;
    }
}
