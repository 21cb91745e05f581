package org.torlavel.lecteurImpulsions;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Base class for acquisition hardware. Each device runs as its own thread. Subclasses supply the
 * sources it controls and a short description used in logs.
 */
abstract class AcquisitionDevice extends Thread{
		
	protected boolean running=false;
	protected boolean debug ;
	protected SimpleDateFormat dateFormat;
	


	AcquisitionDevice(){
		dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRENCH );
	}
	
	public abstract boolean isReady();

	public void stopAll(){
		running=false;
		for( MeterSeries series : (Collection<MeterSeries>) getSources() ){
			series.stop();
		};
	}

	/**
	 * Adds the specified source to the acquisition list.
	 */
	public abstract void addSource(  MeterSeries series );
			

	public abstract void addTemperature(  TransmitterModule temperature );

	public void addChannel( StatusSource source ){
		// Only the exact class TransmitterModule goes to addTemperature. Every other source,
		// including any subclass of it, is cast to MeterSeries and passed to addSource.
		if( source.getClass().equals(TransmitterModule.class ))
			addTemperature((TransmitterModule) source);
		else
			addSource( (MeterSeries)source);
	}
	
	/**
	 * Returns all ImpulseSeries that can be controlled by the acquisition device
	 */
	abstract Collection getSources();
	
		/**
	 * When set to true, enables extensive logging
	 */
	public void setDebug( boolean set ){
			// Debug can only be switched on. Passing false prints a message and keeps the current
			// value.
			if( set ){
				System.out.println( "On m'active le mode debug ( verbose )");
				debug=set;
			}
			else
				System.out.println( "On a essayé de me désactiver le mode debug mais je le laisse a "  + debug);
		}


		public void logDebug( String msg ){
			if( debug )
				System.out.println( dateFormat.format( new Date()) + " " +  describe() + " " + msg );
		}
		
		public String toString(){
			return describe();
		}
		/**
		 * Returns a short description of the type of hardware represented by this Device
		 * @return A short description of the hardware handled by this unit
		 */
		public abstract String describe();
}
