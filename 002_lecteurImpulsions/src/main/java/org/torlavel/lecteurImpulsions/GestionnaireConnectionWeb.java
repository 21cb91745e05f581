package org.torlavel.lecteurImpulsions;

/**
 * Base behaviour: no dialling or teardown, host names returned unchanged, POST allowed with the
 * limits below.
 */
public class GestionnaireConnectionWeb {
    
    public boolean accepts(int interval){return true;}
    
    public boolean actionAvantConnexion(){return accepts(1);}
    
    public void actionApresConnexion(){}
    
    public String gereProblemeDNS(String s){return s;}
    
    public boolean isCompatibleEnvoiPost(){return true;}
    
    public int getLimitePOST(){
        return 500;
    }

    public int getLimiteZIP(){
        return 250000;
    }
}
