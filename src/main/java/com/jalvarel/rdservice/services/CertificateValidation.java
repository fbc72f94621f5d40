/*
 * Serves as the X509TrustManager that Guice hands out, passing each check on to the platform's
 * default trust manager. The constructor asks a TrustManagerFactory of the default algorithm for
 * its managers, initialised with a null KeyStore so that it uses the system trust store, and keeps
 * the X509 one. Client checks and the accepted issuers always go to that manager. Server checks
 * read the verification setting on every call, so a change to the setting applies to the next
 * connection without rebuilding this object.
 */
package com.jalvarel.rdservice.services;

import com.jalvarel.rdservice.settings.IAppSettings;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Judges the management server's certificates with the platform's trust store, unless the
 * settings turn certificate verification off.
 */
public class CertificateValidation implements X509TrustManager {
    private IAppSettings appSettings;
    private X509TrustManager platformTrustManager;

    @Inject
    public CertificateValidation(IAppSettings appSettings) throws Exception {
        this.appSettings = appSettings;

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust anchors.
        factory.init((KeyStore) null);
        // If the factory returns several X509 managers, the last one in the array is kept.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                platformTrustManager = (X509TrustManager) trustManager;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (appSettings.getVerifyCertificates()) {
            platformTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }
}
