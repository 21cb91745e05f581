package org.torlavel.lecteurImpulsions;

/**
 * Cette interface représente l'objet qui porte une mesure en cours.
 */
public interface Measurement {
    public String getDescription();
    public String getName();
    public int getValue();
}
