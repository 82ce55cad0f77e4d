// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public final class TlsSettings {

    private final File trustStore;
    private final String trustStorePassword;
    private final String relaxedProtocol;
    private final HostnameVerification hostnames;
    private final HostnameVerifier hostnameVerifier;

    /**
     * @param trustStore      a PKCS12 trust store, or null for the JVM's default trust
     * @param relaxedProtocol a protocol such as "TLS" under which every certificate and host is accepted, or null
     */
    public TlsSettings(File trustStore, String trustStorePassword, String relaxedProtocol,
                       HostnameVerification hostnames, HostnameVerifier hostnameVerifier) {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.relaxedProtocol = relaxedProtocol;
        this.hostnames = hostnames;
        this.hostnameVerifier = hostnameVerifier;
    }

    public String relaxedProtocol() {
        return relaxedProtocol;
    }

    public HostnameVerification hostnames() {
        return hostnames;
    }

    public HostnameVerifier hostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLContext createSslContext() throws IOException, GeneralSecurityException {
        if (relaxedProtocol != null) {
            SSLContext context = SSLContext.getInstance(relaxedProtocol);
            context.init(null, new TrustManager[]{new TrustingAll()}, null);
            return context;
        }
        TrustManager[] trustManagers = null;
        if (trustStore != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(trustStore)) {
                store.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            trustManagers = factory.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        return context;
    }

    /**
     * Accepts every certificate, for every host.
     */
    private static final class TrustingAll extends X509ExtendedTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
