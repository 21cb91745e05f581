/*
 * Collects radio frames from a serial port and routes them to registered Vxs. serialEvent adds
 * bytes to a shared buffer until it ends with CR LF after at least 11 other bytes. The last 11
 * bytes before the terminator become one frame, and the buffer is then cleared. traiteRetour keeps
 * only frames whose CRC check passes. It gives each such frame to the Vxs keyed by its transmitter
 * number and also records it in the shared GestionnaireTrameRadio under that Vxs's point id.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controleur du port radio
 * <p>
 * Les trames recues font 11 octets suivis de CR LF.
 */
public class CarteAcquisitionRadio extends AbstractCarteAcquisitionCOM {

  int nbTrames = 0;
  GestionnaireTrameRadio gestTrameRadio = GestionnaireTrameRadio.getInstance();
  boolean afficherLesAntennesInconnues = false;
  /**
   * Raw byte values waiting for a CR LF terminator; it is emptied after each complete frame.
   */
  ArrayList<Integer> buffer = new ArrayList<Integer>();

  public CarteAcquisitionRadio(CommPortIdentifier port, List<Vxs> listVxs) {
    vitessePortCom = 9600;
    portId = port;
    afficherLesAntennesInconnues = GestionnaireConfig.getInstance().isAfficherLesAntennesInconnues();
    modeDebug = false;
    // A null list registers nothing, which lets subclasses build the object without a port.
    if (listVxs != null)
      for (Vxs v : listVxs)
        add(v);
  }

  @Override
  ArrayList<Vxs> getVxs() {
    ArrayList<Vxs> vxsList = new ArrayList<Vxs>();
    for (Vxs vxs : listeVxs.values())
      vxsList.add(vxs);
    return vxsList;
  }

  @Override
  public void add(Vxs p) {
    // The key is the module number as a string, so a second Vxs with the same module number
    // replaces the first; the cast requires a VxsRadio.
    listeVxs.put(((VxsRadio) p).getNumeroModule() + "", p);
  }

  @Override
  public void add(Txs p) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * 
   * @param d
   *          date de reception de la trame
   * @param retour
   *          trame en tableau de int
   */
  void traiteRetour(Date d, ArrayList<Integer> retour) {

    TrameRadioRT t = new TrameRadioRT(d, retour);
    debug(t.toString());
    // Frames that fail the CRC check are dropped without any log.
    if (t.isTestCRCok()) {
      if (listeVxs.containsKey(t.getNumTransmitter() + "")) {
        int idPM = listeVxs.get(t.getNumTransmitter() + "").getIdPointMes();

        ((VxsRadio) listeVxs.get(t.getNumTransmitter() + "")).addTrame(t);
        gestTrameRadio.add(idPM, t);

      } else {
        // Frames from unregistered transmitters are logged only when the configuration enables it.
        if (afficherLesAntennesInconnues) {
          Logger.getLogger("org.torlavel").log(Level.INFO, t.getNumTransmitter() + " me parle mais je ne le connais pas.");
        }
      }
    }
  }

  /**
   * Fewer than 13 entries never counts as finished, even if the list already ends with CR LF.
   */
  boolean isChaineTerminee(ArrayList<Integer> liste) {
    boolean test = false;
    //Comparer les derniers elements a CR LF
    if (liste.size() >= 13)
      test = (liste.get(liste.size() - 2) == (int) '\r' && liste.get(liste.size() - 1) == '\n');
    return test;
  }

  public void serialEvent(SerialPortEvent event) {
    switch (event.getEventType()) {
    case SerialPortEvent.DATA_AVAILABLE:
      try {
        InputStream is = serialPort.getInputStream();
        while (is.available() > 0) {
          buffer.add(is.read());

          if (isChaineTerminee(buffer)) {
            // Les 11 octets precedant CR LF forment la trame
            Date d = new Date();
            ArrayList<Integer> t = new ArrayList<Integer>(11);

            // With 15 buffered bytes, this copies indexes 2 to 12; bytes before them are lost by
            // the clear.
            for (int i = buffer.size() - 13; i < buffer.size() - 2; i++)
              t.add(buffer.get(i));

            traiteRetour(d, t);

            buffer.clear();
          }
        }
      } catch (IOException e) {
        if (e.getMessage().contains("Underlying input stream returned zero bytes")) {
          e.printStackTrace();
        } else
          Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
      }
      break;
    default:
      System.out.println("Je suis l\u00e0 !!! :P");
    }
  }

  @Override
  public String getNom() {
    return "carteRadio";
  }
}
