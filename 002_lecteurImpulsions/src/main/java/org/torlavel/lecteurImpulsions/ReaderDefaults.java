package org.torlavel.lecteurImpulsions;

public class ReaderDefaults {
    
    public boolean accepts(int interval){return true;}
    
    public boolean acceptsDefault(){return accepts(1);}
    
    public void reset(){}
    
    public String normalize(String s){return s;}
    
    public boolean isEnabled(){return true;}
    
    public int getDefaultInterval(){
        return 500;
    }

    public int getDefaultLimit(){
        return 250000;
    }
}
