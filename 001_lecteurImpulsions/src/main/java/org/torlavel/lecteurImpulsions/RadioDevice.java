package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contrairement à une antenne qui relaye les informations sur le port rs232,
 * le récepteur radio traite directement les informations pour ne nous envoyer que les informations.
 */
public class RadioDevice extends PortSession {

    int index = 0;
    FrameLogger frameLogger = FrameLogger.getInstance();
    boolean showUnknown = false;

    /**
     * Every element of the list must be a RadioSource, because addSource casts it. A null list
     * adds nothing.
     */
    public RadioDevice(CommPortIdentifier portId, List listePoint) {
        super();
        this.baudRate = 9600;
        this.portId = portId;
        this.showUnknown = ImpulsionReader.peekInstance().isShowingUnknownAntennas();
        this.debug = false;
        if (listePoint != null) {
            for (ImpulseSeries serie : (List<ImpulseSeries>) listePoint) {
                addSource(serie);
            }
        }
    }

    /**
     * Builds a new list, so later changes to devices do not affect what callers iterate.
     */
    ArrayList<ImpulseSeries> allSources() {
        ArrayList<ImpulseSeries> liste = new ArrayList<ImpulseSeries>();
        for (ImpulseSeries serie : (Collection<ImpulseSeries>) devices.values()) {
            liste.add(serie);
        }
        return liste;
    }

    @Override
    public void addSource(ImpulseSeries nouvellePoint) {
        // Keyed by transmitter id as a string, matching the lookup in handleFrame. A second source
        // with the same id replaces the first.
        devices.put(((RadioSource) nouvellePoint).getId() + "", nouvellePoint);
    }

    @Override
    public void addTemperature(TransmitterModule nouvelle) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Frames with a bad CRC are dropped silently. Unknown transmitters are only logged when
     * showUnknown is set.
     */
    void handleFrame(Date dateReception, ArrayList impulsions) {
        ImpulseFrame frame = new ImpulseFrame(dateReception, impulsions);
        logDebug(frame.toString());

        //Pour être valide une trame doit d'abord avoir un CRC correct
        if (frame.checkCrc()) {
            //pour être intérressante elle doit contenir l'id d'un émetteur que l'on connait
            if (devices.containsKey(frame.getTransmitterId() + "")) {
                int pointId = ((ImpulseSeries) devices.get(frame.getTransmitterId() + "")).getPointId();

                // on envoie l'impulsion recu au point de comptage pour l'integrer au calcul.
                ((RadioSource) devices.get(frame.getTransmitterId() + "")).queueFrame(frame);

                //on demande à ce que cette trame soit enregistrée pour ce compteur.
                frameLogger.saveRadioFrame(pointId, frame);
            } else {
                if (showUnknown) {
                    Logger.getLogger("org.torlavel").log(Level.INFO, frame.getTransmitterId() + " me parle mais je ne le connais pas.");
                }
            }
        }

    }
    /**
     * Holds the bytes since the last complete frame, across serial events, so a frame spread over
     * several events is rebuilt.
     */
    ArrayList buffer = new ArrayList();

    /**
     * Détermine si un tableau d'entier d'au moins 13 valeurs finit par un retour à la ligne (0x0D 0x0A)
     */
    boolean endsWithCrLf(ArrayList serial) {
        boolean response = false;
        // 11 impulse values plus CR LF make 13, so a CR LF in shorter data never ends a frame.
        if (serial.size() >= 13) {
            response = ((Integer) serial.get(serial.size() - 2)) == 0x0D && ((Integer) serial.get(serial.size() - 1)) == 0x0A;
        }
        return response;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {

            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    InputStream serialStream = serialPort.getInputStream();

                    while (serialStream.available() > 0) {
                        buffer.add(serialStream.read());
                        if (endsWithCrLf(buffer)) {
                            // The reception date is taken when CR LF arrives, not when the first
                            // byte did.
                            Date dateReception = new Date();
                            ArrayList impulsions = new ArrayList(11);
                            // Takes the 11 values just before CR LF. With 15 buffered bytes that
                            // is indices 2 to 12, and the 2 leading bytes are dropped by clear.
                            for (int i = buffer.size() - 13; i < buffer.size() - 2; i++) {
                                impulsions.add(buffer.get(i));
                            }

                            handleFrame(dateReception, impulsions);
                            buffer.clear();
                        }
                    }
                } catch (IOException e) {
                    // The zero-bytes read error only goes to the stack trace; any other read error
                    // is logged as SEVERE.
                    if (!e.getMessage().contains("Underlying input stream returned zero bytes")) {
                        Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
                    } else {
                        e.printStackTrace();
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
        return "carteRadio";
    }

    @Override
    Collection getSources() {
       return allSources();
    }
}
