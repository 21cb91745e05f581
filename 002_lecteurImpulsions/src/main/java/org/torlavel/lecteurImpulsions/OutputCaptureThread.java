package org.torlavel.lecteurImpulsions;

import java.io.InputStream;

/** S'occupe de recuperer et concaténer toutes les lignes qui circulent dans un inputStream */
class OutputCaptureThread extends StreamReaderThread {
	StringBuilder buffer = new StringBuilder();
        final GestionnaireConnectionWebGPRS owner;
	public OutputCaptureThread(GestionnaireConnectionWebGPRS pool, InputStream is) {
            super(pool,is);
            this.owner=pool;
        }
	
	@Override
	protected void onLine(String line) {
		// Lines are joined with no separator: "ab" then "cd" gives "abcd".
		buffer.append(line);
	}
	
	String getOutput() {
		return buffer.toString();
	}
};
