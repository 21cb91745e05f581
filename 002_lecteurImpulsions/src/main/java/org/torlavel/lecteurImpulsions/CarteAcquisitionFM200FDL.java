/*
 * Reads pulses from a serial device that reports each pulse as a time interval. The constructor
 * registers only the first element of the given list, then tests the candidate ports one by one to
 * find the device, and takes the current time as the starting time reference. Once the streams are
 * fetched by recupererLesFlux, serialEvent decodes each incoming byte as an interval in steps of
 * 10. It adds that interval to timeReference and hands the resulting timestamp to the first
 * registered Vxs, so timeReference is shared state that only ever grows.
 */
package org.torlavel.lecteurImpulsions;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CarteAcquisitionFM200FDL extends AbstractCarteAcquisitionCOM {

	InputStream myInputStream;
	OutputStream myOutputStream;

	long timeReference;
	int debug_compteurImp = 0;

	/**
	 * An empty pdm makes get(0) throw IndexOutOfBoundsException; if add rejects the element,
	 * listeVxs stays empty and the port search is skipped.
	 */
	public CarteAcquisitionFM200FDL(List<PxsFM200fdl> pdm, List<CommPortIdentifier> portPossibles) {
		vitessePortCom = 9600;
		modeDebug = true;
		add(pdm.get(0));
		if (!listeVxs.isEmpty()) {
			//Une seule Vxs est ajoutee
			portId = chercherPortCOM(portPossibles);
		}
		timeReference = System.currentTimeMillis();
	}

	/**
	 * Ports are tried in list order, and each tester thread gets up to 10 s through join; the
	 * first port whose tester recognised the expected string is returned, or null if none did.
	 */
	private CommPortIdentifier chercherPortCOM(List<CommPortIdentifier> ports) {
		for (CommPortIdentifier port : ports) {
			TesteurPortFM200 testeur = new TesteurPortFM200(port, vitessePortCom);
			testeur.start();

			try {
				testeur.join(10000);//10 secondes max pour le test
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (testeur.isChaineReconnue()) {
				System.out.println("Je reconnais le port " + port.getName() + " pour le FM200.");
				debug("Je reconnais le port " + port);
				return port;
			}
			else
			{
				debug("Je ne reconnais pas le port "+port);
			}
		}

		return null;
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
		if (p instanceof VxsCarteAcquisitionCOM)
			listeVxs.put(((VxsCarteAcquisitionCOM)p).getNomValeur(), p);
		else
			System.out.println(getNom()+" : On a essay\u00e9 de me rajouter un objet pas bon et j'ai dit non !");
	}

	@Override
	public void add(Txs p) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean doitEcouterqqChose() {
		if (listeVxs==null){
			System.out.println("La liste des Vxs configur\u00e9e est null");
			return false;
		}
		if (portId==null){
			System.out.println("Le port s\u00e9rie est null");
			return false;
		}
		// Listening needs a non-null list holding at least one Vxs and a non-null port with a
		// non-empty name.
		return (listeVxs.size() > 0 && portId.getName().length()>0);
	}

	@Override
	protected void recupererLesFlux() {
		try{
			myInputStream = serialPort.getInputStream();
			myOutputStream = serialPort.getOutputStream();
		}
		catch (IOException e) {
			Logger.getLogger("org.torlavel").log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Maps a signed Java byte to 0..255; for example, (byte)-5 becomes 251.
	 */
	int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			byte[] readBuffer = new byte[20];

			try {
				// Each read takes at most 20 bytes, and the loop repeats until nothing is
				// available.
				while (myInputStream.available() > 0) {
					int numBytes = myInputStream.read(readBuffer);
					if (numBytes > 0) {
						// une lecture peut rendre plusieurs octets : chacun est un intervalle
						for (int k = 0; k < numBytes; k++) {
						// A 0 byte acts as an escape: the next byte is consumed through ++k and
						// used as the interval, so 0 followed by 3 adds 30 and reports one pulse;
						// a 0 that is the last byte of a read falls to the next branch instead.
						if (numBytes - k > 1 && readBuffer[k] == 0) {
							timeReference += 10*unsignedByteToInt(readBuffer[++k]);
							((PxsFM200fdl)(listeVxs.firstEntry().getValue())).traiteRetour(new Date(), timeReference);
						}
						else if (unsignedByteToInt(readBuffer[k]) < 251) {
							debug(getNom()+"\t voit l'impulsion "+(++debug_compteurImp));
							// Bytes below 251 are pulses, so 25 advances the reference by 250 and
							// reports a pulse with the current reception date.
							timeReference += 10*unsignedByteToInt(readBuffer[k]);
							((PxsFM200fdl)(listeVxs.firstEntry().getValue())).traiteRetour(new Date(), timeReference);

						} else if (unsignedByteToInt(readBuffer[k]) == 251) {
							// 251 advances the reference by 2500 without reporting a pulse; bytes
							// 252 to 255 change nothing.
							timeReference += 2500;
						}
						}
						// Prints every byte of the read in both signed and unsigned form.
						if (modeDebug)
							for (int i = 0; i < numBytes; i++) {
								System.out.print(readBuffer[i] + "(" + unsignedByteToInt(readBuffer[i]) + ") ");
							}

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			System.out.println("Je suis l\u00e0 !!! :P " + event.toString() + " " + event.getEventType());

		}
	}

	@Override
	public String getNom() {
		return "carteFM200";
	}
}
