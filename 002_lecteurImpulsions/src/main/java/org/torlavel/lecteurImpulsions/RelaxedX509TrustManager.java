/*
 * Implements X509TrustManager by passing client and server chain checks to the JVM's default trust
 * manager. That manager is built from a TrustManagerFactory using the default algorithm and the
 * default key store, then shared by every instance.
 */
package org.torlavel.lecteurImpulsions;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * RelaxedX509TrustManager Les certificats sont vérifiés par le gestionnaire
 * de confiance par défaut de la JVM (magasin javax.net.ssl.trustStore ou cacerts)
 *
 */
class RelaxedX509TrustManager implements X509TrustManager {

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        // Offers no issuer list; only the two check methods delegate.
        return null;
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
            String input) throws CertificateException {
        parDefaut().checkClientTrusted(chain, input);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
            String input) throws CertificateException {
        parDefaut().checkServerTrusted(chain, input);
    }

    // le magasin de confiance n'est lu qu'une fois, au premier contrôle
    private static X509TrustManager gestionnaireParDefaut;

    /**
     * Synchronized so that concurrent first checks build the default manager only once; a factory
     * failure is rethrown as CertificateException, and because the field stays null the next call
     * tries again.
     */
    private static synchronized X509TrustManager parDefaut() throws CertificateException {
        if (gestionnaireParDefaut == null) {
            try {
                TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                f.init((KeyStore) null);
                // Takes the first manager returned by the factory, cast to X509TrustManager.
                gestionnaireParDefaut = (X509TrustManager) f.getTrustManagers()[0];
            } catch (GeneralSecurityException ex) {
                throw new CertificateException(ex);
            }
        }
        return gestionnaireParDefaut;
    }
}
