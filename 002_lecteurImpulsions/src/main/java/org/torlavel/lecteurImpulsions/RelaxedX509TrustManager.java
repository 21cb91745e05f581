package org.torlavel.lecteurImpulsions;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * RelaxedX509TrustManager Faire confiance a tout type de certificat ... ne
 * rien vérifier
 *
 */
class RelaxedX509TrustManager implements X509TrustManager {

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
            String input) {
        // rien a faire ici
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
            String input) {
        // rien a faire ici
    }
}
