/*
 * Decodes pulse timing from an FM200 card on a serial port at 9600 baud, where each received byte
 * gives the time since the previous pulse. The constructor registers only the first series of the
 * list and probes ports with FM200Tester for up to 10 seconds each. It also sets lastTime to the
 * current wall-clock time. serialEvent drains the input stream in reads of up to 20 bytes and adds
 * each byte's interval to lastTime. For pulse bytes, it passes that accumulated time to the first
 * series in devices.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the driver for the FM200 I/O card
 **/


public class Fm200Card extends PortSession{


	InputStream input;
	OutputStream output;
	/**
	 * Absolute time in milliseconds of the last decoded pulse. It advances only by the intervals
	 * in the bytes, so it starts from construction time and does not follow the wall clock
	 * afterwards.
	 */
	long lastTime;

	public Fm200Card( List listInputs, List portIdList ){
		baudRate=9600;
		// With debug on, each pulse and the raw bytes of every read are printed.
		debug=true;
		// Only the first element of listInputs is registered; the others are ignored.
		addSource( (MeterSeries )listInputs.get(0) );
		if( !devices.isEmpty() ){
			portId = findPort(portIdList);
		}
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Returns the first port of the given list on which the FM200 card is recognized
	 * @param portIdList The serial ports to probe
	 * @return The com port id or null if the FM200 card is not found
	 */
	private CommPortIdentifier findPort(List portIdList) {
		CommPortIdentifier rep=null;
		Iterator iter =  portIdList.iterator();
		while( iter.hasNext()){
			CommPortIdentifier portId = (CommPortIdentifier) iter.next();
			FM200Tester pt = new FM200Tester(portId,baudRate);
			pt.start();
			try {
				pt.join(10000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if( pt.isFound() ){
				System.out.println( "Je reconnais le port " + portId.getName() + " pour le FM200." );
				logDebug( "Je reconnais le port " + portId );
				return portId;
			}
			else{
				logDebug( "Je ne reconnais pas le port " + portId);
			}
		}
		return rep;
	}
	
	ArrayList getChannels(){
		ArrayList result = new ArrayList();
		Iterator iter  = devices.values().iterator();
		while( iter.hasNext()){
			result.add( iter.next());
		}
		return result ;
	}

	
	@Override
	public void addSource( MeterSeries impulseSeries ){
            if( impulseSeries instanceof ReadingSink){
                devices.put(  ((ReadingSink) impulseSeries).getLabel(), impulseSeries );
            }
            else{
                System.out.println( describe() + " : On a essayé de me rajouter un objet pas bon et j'ai dit non !");
            }			
	}

	@Override
	public void addTemperature( TransmitterModule temperature ){
		throw new UnsupportedOperationException( "Not supported yet.");
	}


	@Override
	public boolean isReady(){
          if( devices == null ) {
              System.out.println( "La liste des Vxs configurée est null" );
              return false;
          }
          if( portId == null ){
              System.out.println( "Le port série est null" );
              return false;
          }
              
          // A port with an empty name also counts as not ready.
          return ( devices.size() >0 && portId.getName().length()>0);
	}


	@Override
	protected void openReader(){
		try {
		    input = serialPort.getInputStream();
			output= serialPort.getOutputStream();
		} catch ( IOException ex) {
			Logger.getLogger(  "org.torlavel" ).log( Level.SEVERE, null, ex );
		}
	}
	
	int unsigned( byte b ){
		// Maps a signed byte to 0..255, so byte -6 becomes 250.
		return b & 0xFF;
	}
	
	int pulseCount=0;
	
	@Override
	public void serialEvent( SerialPortEvent event){
		switch ( event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                byte[] buf = new byte[20];
				int dataLen;
				try {
				    while (  input.available() >0 ){
						dataLen= input.read(buf);
						if( dataLen > 0 ){
							// une lecture peut rendre plusieurs octets : chacun est un intervalle
							for( int k = 0 ; k < dataLen ; k++ ){
							// A zero byte with another byte after it makes that next byte the
							// interval and consumes it: bytes 0 and 30 add 300 ms and record one
							// pulse. A zero as the last byte of a read falls to the next branch
							// and records a pulse with nothing added.
							if( dataLen - k > 1 && buf[k]== 0 ){ //On a un overflow du compteur
								lastTime += unsigned(buf[++k] ) * 10;
								((Fm200Point)( devices.firstEntry().getValue() )).addImpulse(new Date(), lastTime);
							}
							else if( unsigned(buf[k]) < 251  ){ //Not an overflow, on a une impulsion
								logDebug( describe() + "\t voit l'impulsion " + ++pulseCount );
								// Bytes 1 to 250 are intervals in 10 ms steps, so 45 adds 450 ms
								// before the pulse is recorded.
								lastTime += unsigned(buf[k]) * 10;
								((Fm200Point)( devices.firstEntry().getValue())).addImpulse(new Date(), lastTime);
							}
							else if( unsigned( buf[k] )  == 251  ){	//Extended delay = 2500 ms	
								// Byte 251 adds 2500 ms without recording a pulse; bytes 252 to
								// 255 change nothing.
								lastTime += 2500;
							}
							}
							if( debug ){
								for( int i =0 ; i < dataLen ; i++ ){
									// Each byte is printed signed and then unsigned, for example
									// -6(250).
									System.out.print( buf[i] + "("  + unsigned(buf[i]) + ") " );
								}
							}
						}
					}
                } catch (IOException ex) {
                   ex.printStackTrace();
                }					
				break;
			default:
				System.out.println( "Je suis là !!! :P " + event.toString() + " " + event.getEventType() );
				break;
		}
	}

    @Override
    public String describe() {
            return "carteFM200";
    }

  @Override
  Collection getSources() {
    return getChannels();
  }

}
