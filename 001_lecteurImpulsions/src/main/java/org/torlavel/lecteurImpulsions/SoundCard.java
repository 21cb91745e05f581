/*
 * Captures 8 kHz, 8-bit signed mono audio from one mixer and feeds it through a pipe to a
 * SoundPulseDetector thread, which looks for pulses for the single registered ImpulseSeries. run
 * lists the mixers, opens a capture line on mixer number mixerIndex and reads the detection
 * threshold from the "seuilDetectionAudio" configuration value. It then starts the detector and
 * the series thread. It copies line buffers into the pipe until stopAll clears keepRunning, then
 * closes the pipe and stops the series, the line and the detector.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class SoundCard extends AcquisitionDevice {
	
	Boolean keepRunning=true;


	@Override
	public String describe() {
		return "CarteAcquisition carteSon";
	}

  ImpulseSeries source;


	public SoundCard(){
	};
	
  int mixerIndex=0;

	@Override
	public void addSource( MeterSeries series ){
          // Holds a single series: each call replaces the previous one, and the argument must be
          // an ImpulseSeries.
          source=( ImpulseSeries )series;
	}

	@Override
	public void addTemperature(TransmitterModule temperature) {
		throw new UnsupportedOperationException("Not supported yet."); 
	}
		
	ArrayList sourceList(){
		ArrayList temp = new ArrayList();
                if( source != null )
                  temp.add( source );
		return temp;
	}

	
	@Override
	public boolean isReady(){
          return ( source != null );
	}

	
	
  private AudioFormat audioFormat(){
  	float sampleRate = 8000.0F;
    int sampleSizeInBits = 8;
    int channels = 1;
    boolean signed = true;
    boolean bigEndian = false;
    return new AudioFormat(  sampleRate, sampleSizeInBits, channels, signed, bigEndian );
  }

	
  @Override
  public void run(){

	Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        int index=0;
	System.out.println( "Available mixers:" );
	for (index = 0; index < mixerInfo.length; index++) {
		System.out.println( index + " : "  + mixerInfo[index].getName() );
	}
	if (mixerInfo.length == 0) {
		System.out.println( "No mixer available !");
	    // With no mixer at all, the whole JVM exits with status 0.
	    System.exit( 0 );
	}
	// get and open the target data line for capture.
	AudioFormat format = audioFormat();
	DataLine.Info info = new DataLine.Info(
			TargetDataLine.class, format);
	Mixer mixer = AudioSystem.getMixer(mixerInfo[mixerIndex]);
	
    try {
	    TargetDataLine line = (TargetDataLine) mixer.getLine(info);
	    line.open(format);	    
	    
	    // Copie des échantillons de la carte son dans un intermédiaire pour analyse mono thread
		int detectionThreshold = Integer.parseInt( ImpulsionReader.peekInstance().getConfigValue( "seuilDetectionAudio"));
	    // The capture thread writes and the detector reads; a full pipe blocks the writer until
	    // the detector catches up.
	    PipedInputStream pis=new PipedInputStream();
		PipedOutputStream pos = new PipedOutputStream(pis);
		BufferedOutputStream bos = new BufferedOutputStream(pos);		
		BufferedInputStream bis = new BufferedInputStream( pis );
		SoundPulseDetector impulsionDetector = new SoundPulseDetector( new Date(), bis,detectionThreshold , source );
		impulsionDetector.setPriority(1);//Priorité minimale pour le Thread de détection
		impulsionDetector.start();
		

		
	    // Each read asks for a fifth of the line's internal buffer.
	    int numberOfBytes = line.getBufferSize()/5;
	    byte[] buffer = new byte[numberOfBytes];
	    int bytesRead=0;	    
	    line.start();
		// The period is reset just before the series thread starts, so the first interval counts
		// from the start of capture.
		source.resetPeriod( new Date().getTime() );
		new Thread(source).start();
		// 1600 bytes give round(0.2) = 0 and 8000 bytes give 1, which is the value passed to sleep
		// after each write.
		int sleepTime = Math.round(numberOfBytes/8000f);
		while (keepRunning ) {
		bytesRead = line.read(buffer, 0, buffer.length);
			if (bytesRead != -1) {
				try {
					bos.write(buffer,0,bytesRead);
					sleep( sleepTime );
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
              bos.flush();
		bos.close();
		source.stop();
                line.stop();
                line.close();
                impulsionDetector.stopDetection();                
    } catch (LineUnavailableException ex) {
        ex.printStackTrace();
    } catch (IOException ex) {
        ex.printStackTrace();
    }
    System.out.println( "Le thread de la carte son s'est arreté" );
  }
	
	
	@Override
	public void stopAll(){
		// Only ends the capture loop; the series is stopped at the end of run rather than here.
		keepRunning=false;
	}

  @Override
  Collection getSources(){
    return  sourceList();
  }
}
