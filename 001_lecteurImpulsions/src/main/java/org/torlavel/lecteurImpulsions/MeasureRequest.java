/*
 * Splits text arriving on a serial port into CRLF-terminated frames. Each label:value frame is
 * routed through addReading to the point registered under that label. A frame beginning e0: is
 * answered on the same port with the comma-separated, sorted list of known labels. Bytes after the
 * last complete frame stay in pending until more arrive.
 */
package org.torlavel.lecteurImpulsions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class handling text frames received on a port, dispatched to points by label.
 */
public class MeasureRequest extends ReaderHandler {
	TreeMap pointsByLabel = new TreeMap();
	byte[] buffer = new byte[255];
	StringBuilder pending = new StringBuilder();
	
	/**
	 * Build object with corresponding points.
	 * @param aP
	 */	
	public MeasureRequest(List aP) {
		for (MeterSeries p: (List<MeterSeries>) aP) {
			// A later point with the same label replaces the earlier one.
			pointsByLabel.put(((ReadingSink) p).getLabel(), p);
		}
		debug = false;
	}
	
	String joinKeys() {
		StringBuilder l = new StringBuilder();
		for (String s: (Set<String>)pointsByLabel.keySet()) {
			l.append(s).append(',');
		}
		return l.substring(0, l.length()-1);
	}
	
	void handleFrame(String frame, Date receivedAt, BufferedWriter writer) throws IOException {
		if (!frame.isEmpty()) {
			if (frame.startsWith("e0:")) {
				logDebug("On attends les parametres : " + joinKeys());
				writer.append(joinKeys());
				writer.flush();
			} else {
				String[] part = frame.split(":");
				// Frames without a colon are dropped silently; only the first two colon-separated
				// parts are used.
				if (part.length > 1) {
					if (debug) logDebug(" voit la trame \"" + frame + "\"");
					if (pointsByLabel.containsKey(part[0])) {
						((ReadingSink) pointsByLabel.get(part[0])).addReading(receivedAt, part[1]);
					} else {
						System.out.println("Je ne connais pas " + part[0] + " avec " + part[1]);
					}
				} 
			}
		}
	}
	
	
	@Override
	public void process(SerialConnection bundle) {
		try {
			InputStream is = bundle.getInputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bundle.getOutputStream()));
			
			while (is.available() > 0) {
				int charNb = is.read(buffer);
				
				if (charNb > 0) {
					pending.append(new String(buffer, 0, charNb));
					
					int i = 0;
					int position = 0;
					int limit = pending.length()-2;
					// Example: pending "a:1\r\nb:" has length 7 and limit 5. i reaches 3, "a:1" is
					// handled and position becomes 5, so the deletion leaves "b:".
					while (i++ < limit) {
						if (pending.charAt(i) == '\r' && pending.charAt(i + 1) == '\n') {
							handleFrame(pending.substring(position, i), new Date(), writer);
							position = i+2;
						}
					}
					pending.delete(0, position);
				}
			}
		} catch (IOException e) {
			System.out.println("Débranchement de " + bundle.portId.getName());
			bundle.closePort();	
		}
	}
}
