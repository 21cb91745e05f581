/*
 * Holds one measurement point's settings: id, equipment type, real-time display flag, a rapportT
 * factor that defaults to 1.0, and a table letter. lastIndexEnvoye starts at 1, and isFM300
 * compares the type to "FM300" ignoring case.
 */
package org.torlavel.lecteurImpulsions;

public class IdPointMes {

    int id;
    String typeEquipement;
    boolean afficheTpsReel;
    float rapportT = 1.0f;
    long lastIndexEnvoye = 1;
    String lettreTable;

    public IdPointMes(int id, String typeEquipement, float rapportT, String lettreTable, boolean isAffichageTpsReel) {
        this.id = id;
        this.typeEquipement = typeEquipement;
        this.afficheTpsReel = isAffichageTpsReel;
        this.rapportT = rapportT;
        this.lettreTable = lettreTable;
    }

    public boolean isFM300() {
        return typeEquipement.equalsIgnoreCase("FM300");
    }

    public int getId() {
        return id;
    }

    public float getRapportT() {
        return rapportT;
    }

}
