/*
 * Reads the first audio mixer's input line as 8000 Hz, 8-bit signed mono samples and streams them
 * through a pipe to a Detecteur2Top thread. That thread also receives the configured detection
 * threshold and the single VxsImpulsionsFilaire entry. run does the whole capture, while
 * arreterEcoute only clears a flag. Once the flag is cleared, run closes the pipe, stops the
 * entry, releases the line and stops the detector. Only one entry is held, and a later add
 * replaces it.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class CarteAcquisitionAudio extends CarteAcquisition {

    /**
     * Polled by the capture loop and set false only by arreterEcoute.
     */
    Boolean continuerEcoute = true;
    VxsImpulsionsFilaire pxs;
    /**
     * Index into AudioSystem.getMixerInfo; 0 picks the first listed mixer.
     */
    int chan = 0;

    @Override
    public String getNom() {
        return "CarteAcquisition carteSon";
    }

    @Override
    public void add(Vxs p) {
        // The cast throws ClassCastException for any Vxs that is not a VxsImpulsionsFilaire.
        this.pxs = (VxsImpulsionsFilaire) p;

    }

    @Override
    public void add(Txs p) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    ArrayList<Vxs> getVxs() {
        ArrayList<Vxs> a = new ArrayList<Vxs>();
        if (pxs != null) {
            a.add(pxs);
        }
        return a;
    }

    @Override
    public boolean doitEcouterqqChose() {
        return pxs != null;
    }

    private AudioFormat getAudioFormat() {
        float sampleRate = 8000.0F;
        //8000.0F,11025.0F,16000.0F,22050.0F,44100.0F;

        int sampleSizeInBits = 8;		//8,16;
        int channels = 1;				//1,2;
        boolean signed = true;			//true,false;
        boolean bigEndian = false;		//true,false;
        // With 8-bit mono samples at 8000 Hz, one second of sound is 8000 bytes.
        return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
    }

    @Override
    public void run() {
        // Pour rappel on va utiliser un mixer pour trouver le TargetDataLine
        // (objet permettant de lire le son ambiant ) correspondant à une entree donnée
        Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
        System.out.println("Available mixers:");
        for (int cnt = 0; cnt < mixerInfo.length; cnt++) {
            System.out.println(cnt + " : " + mixerInfo[cnt].getName());
        }
        if (mixerInfo.length == 0) {
            System.out.println("No mixer available !");
            // Having no mixer ends the whole JVM, not just this thread.
            System.exit(0);
        }
        AudioFormat audioFormat = getAudioFormat();
        DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, audioFormat);
        Mixer mixer = AudioSystem.getMixer(mixerInfo[chan]);
        try {
            TargetDataLine targetDataLine = (TargetDataLine) mixer.getLine(dataLineInfo);	// Le TargetDataLine s'alimente a partir du mixer
            targetDataLine.open(audioFormat);

            // A non-numeric "seuilDetectionAudio" value throws NumberFormatException, which is not
            // caught here.
            int sDetection = Integer.parseInt(GestionnaireConfig.getInstance().getValue("seuilDetectionAudio"));
            PipedInputStream pipedIn = new PipedInputStream();
            PipedOutputStream pipedOut = new PipedOutputStream(pipedIn);
            // Bytes written to bout reach the detector's bin only when the buffer fills or on
            // flush.
            BufferedOutputStream bout = new BufferedOutputStream(pipedOut);
            BufferedInputStream bin = new BufferedInputStream(pipedIn);

            Detecteur2Top detecteur = new Detecteur2Top(new Date(), bin, sDetection, pxs);
            detecteur.setPriority(1);
            detecteur.start();

            // Une fraction de la taille du tampon de la ligne
            int BYTE2READ = (targetDataLine.getBufferSize() / 5);

            // Each read asks for a fifth of the line's buffer; a 40000-byte buffer gives 8000-byte
            // chunks, one second of samples.
            byte[] tempBuffer = new byte[BYTE2READ];
            targetDataLine.start();
            pxs.setDebut(new Date().getTime());
            new Thread(pxs).start();
            // Temps d'attente calcule d'apres le nombre d'octets lus
            int tempsAttente = Math.round(BYTE2READ / 8000.0F);

            // With 8000-byte chunks, tempsAttente is round(8000 / 8000.0) = 1, so each pass sleeps
            // 1 ms after writing; chunks under 4000 bytes round to 0.
            while (continuerEcoute) {
                // Les valeurs lues sont transmises au detecteur par le tube
                int numBytesRead;
                // read blocks until the requested bytes are captured, and a result of -1 skips the
                // write.
                if ((numBytesRead = targetDataLine.read(tempBuffer, 0, tempBuffer.length)) != -1) {
                    try {
                        bout.write(tempBuffer, 0, numBytesRead);
                        sleep(tempsAttente);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // flush pushes the last buffered samples into the pipe before it is closed.
            bout.flush();
            bout.close();
            pxs.arreter();

            targetDataLine.stop();
            targetDataLine.close();
            detecteur.arreter();

        } catch (LineUnavailableException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        System.out.println("Le thread de la carte son s'est arreté");
    }

    @Override
    public void arreterEcoute() {
        continuerEcoute = false;
    }
}
