/*
 * Acts as the socket's X509TrustManager by handing client and server checks to a platform trust
 * manager built from the key store that setTrustStore receives. setTrustStore must run first;
 * until then every check throws and no issuers are accepted. After a server chain passes, its leaf
 * certificate is kept so its subject can be read later.
 */
package com.dranotia.android;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The socket's trust manager: it checks the server's chain against the trust store it is given
 * and keeps the server's certificate, whose subject the client then checks.
 */
public class MistTrustManager implements X509TrustManager {

    private KeyStore keyStore;
    /**
     * Null until setTrustStore runs; each check method tests it first.
     */
    private X509TrustManager storeTrustManager;
    /**
     * Volatile because the handshake thread writes it while other threads may read it through the
     * getters.
     */
    private volatile X509Certificate serverCertificate;

    /**
     * If the factory returns several X509 trust managers, the last one in its array is kept.
     */
    public void setTrustStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.keyStore = keyStore;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                storeTrustManager = (X509TrustManager) trustManager;
            }
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public Certificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * The subject of the server's certificate, for example "CN=host, O=Company, C=US"; empty
     * before a handshake.
     */
    public String getServerDNInformation() {
        X509Certificate certificate = serverCertificate;
        return certificate != null ? certificate.getSubjectDN().getName() : "";
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Thrown before setTrustStore has run, so no chain passes without a trust store.
        if (storeTrustManager == null) throw new CertificateException("No trust store");
        storeTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (storeTrustManager == null) throw new CertificateException("No trust store");
        storeTrustManager.checkServerTrusted(chain, authType);
        // Stored only after the check returns, so a rejected chain never replaces the certificate
        // from an earlier handshake; chain[0] is the server's own certificate.
        serverCertificate = chain[0];
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty array before setTrustStore, matching the checks that reject every chain in that
        // state.
        return storeTrustManager != null ? storeTrustManager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
