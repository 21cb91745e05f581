/*
 * Reads labelled values sent as text by an Arduino board over a serial port at 115200 baud. The
 * constructor registers each given series that is a ReadingSink under its label. Only when at
 * least one was kept does it probe the candidate ports one by one with a PortTester, until one
 * reports the board. Once the port is open, serialEvent reads one line per data event. A line
 * starting with "e0:" is answered with the comma-separated label list, and a "label:value" line is
 * passed to the matching sink with its arrival time.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArduinoCard extends PortSession{



    public ArduinoCard( int indexNumber, List listInputs, Collection portIdList){
      baudRate=115200; //Keep in sync with the arduino program
      debug=false;

      index=indexNumber;
      Iterator iter = listInputs.iterator();
        while( iter.hasNext()){
          addSource( (MeterSeries ) iter.next());
        }
        // With no accepted series no port is probed, and isReady returns false because devices is
        // empty.
        if( !devices.isEmpty() ){
              StringBuilder sb=new StringBuilder( "On me demande de chercher dans " );
              for( CommPortIdentifier portId : (Collection<CommPortIdentifier>) portIdList ){
                  sb.append(  portId.getName() ).append( "," );
              }
              logDebug( sb.toString() );
              // Each probed port can block the constructor for up to 7 seconds, so the delay grows
              // with the number of candidate ports.
              this.portId = findPort( portIdList );
         }
    }

    int index=0;

    /**
     * Returns the first port of the given list on which the Arduino card answers the probe
     * @param portIdList The serial ports to probe
     * @return The com port id or null if the Arduino card is not found
     */

    private CommPortIdentifier findPort(Collection portIdList) {
        CommPortIdentifier rep=null;
        for(Object id:portIdList) {
            CommPortIdentifier portId=(CommPortIdentifier)id;
            // The probe strings carry the card index padded to two digits: index 3 gives "e0:#03"
            // and "arduino #03", and index 12 gives "e0:#12".
            PortTester pt = new PortTester(portId, String.format("e0:#%02d",index), baudRate, String.format("arduino #%02d",index));
            pt.start();
                try {
                    // The join waits at most 7000 ms; a tester still running after that is read
                    // through isFound as it stands, and the loop moves on to the next port.
                    pt.join( 5000 + 2000 );
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            if (pt.isFound()) {
                logDebug("Je reconnais le port " + portId.getName() + " pour l'arduino");
                return portId;
            } else {
                logDebug("Je ne reconnais pas le port " + portId.getName() + " pour l'arduino");
            }
        }
    // Reached only when no port answered, so the result is null.
    return rep;
    }






    /**
     * Returns a new list holding the current series, so callers such as stopAll iterate a copy
     * rather than the map itself.
     */
    ArrayList getChannels(){
        ArrayList result = new ArrayList();
        Iterator iter  = devices.values().iterator();
        while( iter.hasNext()){
            result.add( iter.next());
        }
        return result;
    }


    @Override
    public void addSource( MeterSeries impulseSeries ){
        // Series that are not a ReadingSink are refused, and a later series with a label already
        // in use takes the place of the earlier one.
        if( impulseSeries instanceof ReadingSink ){
            devices.put(  ((ReadingSink) impulseSeries).getLabel(), impulseSeries );
        }
        else{
            System.out.println( "On a essayé de me rajouter un objet pas bon et j'ai dit non !");
        }
    }

    public void addTemperature( TransmitterModule temperature ){
            throw new UnsupportedOperationException( "Not supported yet.");
    }

    @Override
    public boolean isReady(){
        return ( devices.size() >0 && portId!=null);
    }


    @Override
    protected void openReader(){
        try {
            // ISO-8859-1 maps each byte to exactly one character, so lines are read and written
            // byte for byte with no multibyte decoding.
            reader=new BufferedReader( new InputStreamReader( serialPort.getInputStream(),"ISO-8859-1"));
            writer= new BufferedWriter( new OutputStreamWriter( serialPort.getOutputStream(), "ISO-8859-1") );
        } catch ( IOException ex) {
            Logger.getLogger(  "org.torlavel" ).log( Level.SEVERE, null, ex );
        }
    }

    /**
     * Joins the labels as "a,b,c" by dropping the last comma; it expects at least one label, since
     * substring(0, -1) throws on an empty builder.
     */
    String keyList(){
      StringBuilder sb=new StringBuilder();
      for( String key: (Set<String>) devices.keySet()){
        sb.append( key ).append( ',');
      }
    return sb.substring(0,sb.length()-1);
    }

    @Override
    public void serialEvent( SerialPortEvent event){
        switch ( event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                String msg="";
                try {
                    msg= reader.readLine();
                    // One timestamp is taken per line on reception, so readings carry the host
                    // time rather than any time sent by the board.
                    Date now = new Date();
                    if( !msg.isEmpty()){
                        if( msg.startsWith( "e0:" )){
                            logDebug( "On attends les parametres : " + keyList() );
                            // The label list is sent with no line terminator and flushed at once.
                            writer.append( keyList() );
                            writer.flush();
                        }
                        else{
                            // Only the first two fields are used: "A1:12" gives label "A1" and
                            // value "12", and "A1:12:5" also gives value "12".
                            String[] trame=msg.split( ":" );
                            if( trame.length > 1 ){
                                if( debug )logDebug( " voit la trame \""  + msg + "\"" );
                                // Lines with an unknown label are printed and dropped.
                                if( devices.containsKey( trame[0] ))
                                    ((ReadingSink) devices.get( trame[0] )).addReading( now, trame[1] );
                                else
                                    System.out.println( "Je ne connais pas " + trame[0] + " avec " + trame[1] );
                            }
                        }

                    }
                } catch (IOException ex) {
                    // IOExceptions whose message contains "returned zero bytes" are ignored; any
                    // other is logged as severe.
                    if( !ex.getMessage().contains("returned zero bytes")){
                        Logger.getLogger( "org.torlavel").log(Level.SEVERE, null, ex);
                    }
                }

                break;
            default:
                System.out.println("Je suis là !!! :P");
                break;
        }
    }

    @Override
    public String describe() {
        return "carte Arduino #" + index;
    }

  @Override
  Collection getSources() {
    return getChannels();
  }



}
