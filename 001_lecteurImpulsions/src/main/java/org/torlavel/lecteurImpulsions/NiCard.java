/*
 * Runs an external acquisition program as a child process and turns its text output into pulse
 * durations for analog channels and temperature samples. run sets running and calls acquireLoop,
 * which builds the command line from both channel lists, starts the program and starts each
 * series' thread once. It then reads stdout line by line, answering "#" prompts and handing other
 * lines to parseLine. When reading stops, 'a' lines are written and the streams closed, and while
 * keepRunning is still set a fresh process is started. recordImpulse keeps the previous timestamp
 * per channel index in lastTimes, so each pulse yields a duration.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NiCard extends AcquisitionDevice {

	/**
	 * Kept sorted by addSource. recordImpulse looks channels up by the index the program sends, so
	 * the list order must match the order written into the command line.
	 */
	ArrayList analogChannels;
	ArrayList temperatureChannels;
			
	TreeMap lastTimes = new TreeMap();
	/**
	 * Cleared by stopAll, which ends the read loop at the next line and prevents the restart.
	 */
	Boolean keepRunning=true;
        private String command;
        
    static final SimpleDateFormat impulseFormat = new SimpleDateFormat("d MMM y HH:mm:ss:SSS", Locale.FRENCH);

        long startTime;
        private int deviceIndex;
        /**
         * Set after the first start, so that a restarted acquireLoop does not start the series
         * threads again.
         */
        private boolean sourcesStarted = false;
        
        public NiCard(String binaryPath,float version, int devIndex){
            // A version above 3 selects a suffixed binary; because version is a float, 4 gives
            // "bin/carteacquisitionexeV4.0".
            command=binaryPath + "bin/carteacquisitionexe";
            if( version> 3){
                command=binaryPath + "bin/carteacquisitionexeV" + version;
            }
		analogChannels=new ArrayList();
		temperatureChannels=new ArrayList();
                deviceIndex=devIndex;
	}
	
	@Override
	public void run(){
		trace( "Je rentre dans le run!");
		running=true;
		acquireLoop();
		running=false;
	}
	
	@Override
	public void stopAll(){
		super.stopAll();
		keepRunning=false;
	}

	@Override
	public boolean isReady(){
		return ( analogChannels.size() > 0 || temperatureChannels.size() >0);
	}

  @Override
  public String describe(){
    return "CarteAcquisition NI";
  }

	public  void acquireLoop(){
	Runtime r=Runtime.getRuntime();
                  boolean success=true;
	startTime=0;
										
	Process pr=null;
		
	if( isReady() ){
		// The arguments are the analog count, analog spec, temperature count and temperature spec.
		// Channels ai0 and ai1 on device 1 with no temperature give the tokens 2, Dev1/ai0:1, 0
		// and "".
		String commandLineParams =" " + analogChannels.size();
		commandLineParams+=" " + analogChannelSpec();
                commandLineParams+=" " + temperatureChannels.size();
                commandLineParams+=" " + temperatureSpec();
		String cmd = command + commandLineParams;
		trace( "On execute la commande " + cmd );
		try {
			// Runtime.exec(String) splits the command on whitespace, so the binary path and the
			// channel labels must not contain spaces.
			pr=r.exec( cmd );
		} catch (IOException ex) {
			Logger.getLogger( "org.torlavel").info("Erreur lors de l'exection de la commande"  + cmd + "  " + ex.getMessage());
			return;
		}
		
		try{
			InputStream stdin = pr.getInputStream();
			BufferedReader brStdin = new BufferedReader(new InputStreamReader(stdin));
			BufferedWriter writeStdIn = new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));

                        // on a restart after a card error, the series are already running
                        Iterator srcIterator = allSources().iterator();
                        while( !sourcesStarted && srcIterator.hasNext() ){
                            MeterSeries series = (MeterSeries)srcIterator.next();
                            (new Thread( series )).start();
                        }
                        sourcesStarted = true;
			
			String line;
			// Reading ends at the end of the output, when parseLine returns false, or when
			// keepRunning is false; keepRunning is only checked once a line arrives.
			while ((line = brStdin.readLine()) != null && success && keepRunning ) {
				if( line.contentEquals( "#" ) ){ //Read protocol
                                        if( success ) writeStdIn.write( 'c' );
                                        else writeStdIn.write( 'a' );
                                        writeStdIn.newLine();
                                        writeStdIn.flush();
				}
				else{
					success = parseLine(line);
				}
			}
                        
                        trace( "Je sors j'ecris a");
                        writeStdIn.write( 'a' );
                        writeStdIn.newLine();
                        writeStdIn.write( 'a' );
                        writeStdIn.newLine();
                        writeStdIn.write('a');
                        writeStdIn.newLine();
                        writeStdIn.flush();
                        
			if( pr!=null ){
					closeStream( pr.getErrorStream() );
					closeStream( pr.getInputStream() );
					closeStream( pr.getOutputStream() );
			}
			if( keepRunning ){
					// Each restart nests one more call and uses a command line rebuilt from the
					// current channel lists.
					acquireLoop();
			}
		} catch( IOException ioe){
			Logger.getLogger("org.torlavel").log(Level.WARNING, "Erreur lors de l'ecoute", ioe );
		}
	}
	else{
		System.err.println( "Aucune entrée n'est configurée");
	}
          Iterator srcIterator = allSources().iterator();
          while( srcIterator.hasNext() ){
          MeterSeries series = (MeterSeries)srcIterator.next();
          series.stop();
	}					
	}
	
	
	private static void closeStream( Closeable stream ){
		if( stream != null)
			try {
					stream.close();
			} catch (IOException ex) {
				Logger.getLogger("org.torlavel").log(Level.WARNING, "Erreur lors de la fermeture" , ex);
			}
	}
		
	
	/**
	 * Builds the analog argument from the last character of each channel name, so names must end
	 * in a single digit. Consecutive digits merge into ranges: digits 0, 1, 2 and 5 on device 1
	 * give "Dev1/ai0:2,Dev1/ai5". With no channel, the result is the literal "" token.
	 */
	String analogChannelSpec(){
		String rep="";
		int firstIndex=-1;
		int lastIndex=-1;
		Vector labelList = new Vector();
		Iterator i = analogChannels.iterator();
		while( i.hasNext() ){
			ImpulseSeries impulseSeries = (ImpulseSeries)i.next();
			if( impulseSeries.getClass().equals( AnalogChannel.class ))
				labelList.add(
					Integer.parseInt(
					((AnalogChannel) impulseSeries).getChannelName().substring(
					((AnalogChannel) impulseSeries).getChannelName().length()-1 )));
		}
		
		i = labelList.iterator();
	
		while( i.hasNext() ){
			Integer ii = (Integer) i.next();

		    if( firstIndex == -1 )
			    firstIndex=lastIndex=ii;
		    else
			    if( ii == ( lastIndex + 1 )  )
					    lastIndex=ii;
			    else{
					    if( firstIndex != lastIndex)
						    rep += "Dev" + deviceIndex + "/ai" + firstIndex + ":" + lastIndex + ",";
					    else
						    rep += "Dev" + deviceIndex + "/ai" + firstIndex + ",";
					    firstIndex=lastIndex=ii;
		    	}
		}
	
		if( firstIndex != -1 )
			if( firstIndex != lastIndex)
					rep += "Dev" + deviceIndex + "/ai" + firstIndex + ":" + lastIndex + ",";
			else
					rep += "Dev" + deviceIndex + "/ai" + firstIndex +",";
	if( rep.isEmpty() )
		return "\"\"";
	return rep.substring(0,rep.length()-1);
	}					
	
	@Override
	public void addSource( MeterSeries series ){
          // Only an exact AnalogChannel whose device number equals this card's index is kept.
          // Channels of another device are reported on stderr, and other series types are ignored
          // silently.
          if(series.getClass().equals( AnalogChannel.class ) ){
            if( ((AnalogChannel)series).getDeviceNumber() == deviceIndex  ){
			    analogChannels.add( (AnalogChannel) series );
                            Collections.sort( analogChannels );
            }
            else
                System.err.println( "Attention ! Moi, dev" + deviceIndex + ", je ne mange pas de ce pain la " + ((AnalogChannel)series).getChannelName() );
          }
	}
	
	@Override
	public void addTemperature( TransmitterModule temperature ){
		if( temperature.getClass().equals( TransmitterModule.class ))
			temperatureChannels.add( temperature );
	}
	
	/**
	 * Joins with commas the labels of the temperature channels that start with "Dev" plus the
	 * device index; with none, it returns the literal "" token.
	 */
	String temperatureSpec(){
		String rep="";
		int count=0;
		Iterator i = temperatureChannels.iterator();
		while( i.hasNext() ){
			TransmitterModule t = (TransmitterModule) i.next();
			if( t.getLabel().startsWith( "Dev"  + deviceIndex ) ){
                                count++;
                                rep+= t.getLabel() + ",";
                        }
		}
                if( count > 0 )
                    return rep.substring(0,rep.length()-1);
                else 
                    return "\"\"";
	}

	ArrayList allSources(){
		ArrayList temp = new ArrayList();
		Iterator i = analogChannels.iterator();
		while( i.hasNext() ){
			temp.add( i.next() );
		}
		i=temperatureChannels.iterator();
		while( i.hasNext() ){
			temp.add( i.next() );
		}
		return temp;
	}
	

	/**
	 * The first pulse of an index only resets the channel period; later pulses queue the gap since
	 * the previous one. For index 0, pulses at 1000 and 1250 give resetPeriod(1000) and then
	 * queueTick(250).
	 */
	void recordImpulse( int index, long impulseTime ){
	    if( lastTimes.containsKey( index )  ){
		    long last = ((Long)lastTimes.get( index )).longValue();
                    ((AnalogChannel)analogChannels.get(index)).queueTick( impulseTime - last );
		    trace("Duree : " + ( impulseTime - last ) );
		}
		
	    else{// On stoke la premiere donnees pour l'index donné
                ((AnalogChannel)analogChannels.get(index)).resetPeriod( impulseTime );
            }
	    lastTimes.put( index, impulseTime );		//On ajoute la dernière impulsion pour calculer la durée.
	}
				
	boolean parseLine( String line){
		if( line.length() != 0 ){
			if( line.charAt(0)=='i' && line.charAt(2)=='=' ){
                            int index = Integer.parseInt( line.charAt(1)+"");
                            // The last three characters are dropped before parsing, so
                            // "i0=123456789" gives 123456.
                            long impulseDate = Long.parseLong( line.substring(3,line.length()-3)  );
                            trace( "Index : " + index + " Impulsion le " + impulseFormat.format( new Date( impulseDate ) ));                            
                            recordImpulse( index, impulseDate  );                            
			}
			else if( line.charAt(0) == 't' && line.charAt(2) == '=' ){
                            int index = Integer.parseInt( line.charAt(1)+"");
                            double ratio,B,temp;
                            // The value v gives ratio = 0.51 * (5/v - 1), and the beta law with B
                            // = 3977 and Tref = 303.15 K then yields Celsius. For v = 2.5, ratio
                            // is 0.51, T is about 319.55 K, or about 46.4 °C. The index is a
                            // position in temperatureChannels.
                            ratio = 0.51 * ( (5f/Float.parseFloat(line.substring( 3 ))) - 1f );
        // Loi beta de la sonde : T=1/(ln(ratio)/B + 1/Tref)
                            B=3977;
                            temp = ( 1/( Math.log( ratio ) / B + 0.003298697014679202 ) ) -273.15;
							((TransmitterModule)temperatureChannels.get(index)).addSample( new Date().getTime(),(float) temp);
			}
			else if(  line.charAt(0) == 'e' && line.charAt(2) == '='  ){
				Logger.getLogger( "org.torlavel").info("Redémarrage pour cause d'erreur venant de la carte : "  + line);
				// Returning false ends the read loop, which leads to a restart while keepRunning
				// is set.
				return false;
			}
			else if( line.charAt(0)=='v' ){			//trame de debug de la version 
			}
			else if( line.charAt(0)=='p' && line.charAt(2)=='=' ){ // Impression des metriques par la carte	
			}
			else{
				// Unrecognised lines are logged; the sample-rate overflow message is tolerated,
				// and any other line ends the read loop.
				Logger.getLogger( "org.torlavel").info(line);
				if( line.contains( "Reduce the sample rate" ) ){
					Logger.getLogger( "org.torlavel").info( "J'ai reconnu l'erreur overflow mais je continue quand même !"  );
					return true;
				}
				return false;
			}
		}
		return true;
	}
	
	void trace( String s ){
		if( debug )
			System.out.println( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format( new Date() ) + " "  + s);
	}

  @Override
  Collection getSources(){
    return allSources();
  }
}
