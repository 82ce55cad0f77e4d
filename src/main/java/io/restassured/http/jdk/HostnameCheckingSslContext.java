/*
 * Wraps an initialised SSLContext so that every engine it creates drops the endpoint
 * identification the client asks for and runs a HostnameVerifier instead. The outer class only
 * hands a Spi to its superclass. The Spi forwards every call to the wrapped context and wraps each
 * new engine in a CheckingEngine. CheckingEngine forwards everything to the real engine, clears
 * the identification algorithm in parameters passed to it, and looks at every wrap and unwrap
 * result for a finished handshake. The wrapped context and the verifier are set once and shared by
 * every engine made here.
 */
package io.restassured.http.jdk;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.BiFunction;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An {@link SSLContext} that hands everything on to another one, except that the host name of the peer is
 * checked by a {@link HostnameVerifier} instead of by the JDK client.
 * <p>
 * The JDK client turns on its own check through {@link SSLEngine#setSSLParameters(SSLParameters)}, and offers
 * no other way to replace it; each {@link SSLEngine} made here drops that check and, once its handshake has
 * finished, asks the verifier instead.
 */
final class HostnameCheckingSslContext extends SSLContext {

    /**
     * @param sslContext the context that does the work, already initialised
     * @param verifier   decides whether the peer's certificate fits the host; {@code null} accepts any host
     */
    HostnameCheckingSslContext(SSLContext sslContext, HostnameVerifier verifier) {
        // Provider and protocol are copied from the wrapped context, so getProvider and
        // getProtocol report the same values as the context that does the work.
        super(new Spi(sslContext, verifier), sslContext.getProvider(), sslContext.getProtocol());
    }

    /**
     * The SSLContext methods reach this class; each one forwards to the wrapped context, and only
     * the two engine factories add the hostname check.
     */
    private static final class Spi extends SSLContextSpi {

        private final SSLContext sslContext;

        private final HostnameVerifier verifier;

        Spi(SSLContext sslContext, HostnameVerifier verifier) {
            this.sslContext = sslContext;
            this.verifier = verifier;
        }

        @Override
        protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
                throws KeyManagementException {
            // Initialising this context re-initialises the wrapped one with the new managers, and
            // engines made afterwards come from it.
            sslContext.init(keyManagers, trustManagers, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            // The socket factories are not wrapped, so sockets made through them keep the wrapped
            // context's behaviour; only engines get the verifier.
            return sslContext.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return sslContext.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            // An engine made without a host has a null peer host, and that null is what the
            // verifier receives at the end of the handshake.
            return new CheckingEngine(sslContext.createSSLEngine(), verifier);
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            // Host and port are passed on so the real engine knows its peer, and checked can hand
            // that host to the verifier.
            return new CheckingEngine(sslContext.createSSLEngine(host, port), verifier);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return sslContext.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return sslContext.getClientSessionContext();
        }

        @Override
        protected SSLParameters engineGetDefaultSSLParameters() {
            return sslContext.getDefaultSSLParameters();
        }

        @Override
        protected SSLParameters engineGetSupportedSSLParameters() {
            return sslContext.getSupportedSSLParameters();
        }
    }

    /**
     * Hands every call on to the real engine; only the endpoint identification set by the client is left out,
     * and a finished handshake is checked with the verifier.
     */
    private static final class CheckingEngine extends SSLEngine {

        private final SSLEngine engine;

        private final HostnameVerifier verifier;

        CheckingEngine(SSLEngine engine, HostnameVerifier verifier) {
            // The peer host and port are given to the superclass too, so the wrapper reports the
            // same peer as the engine inside it.
            super(engine.getPeerHost(), engine.getPeerPort());
            this.engine = engine;
            this.verifier = verifier;
        }

        /**
         * @param result what the real engine returned; with the handshake just finished, the verifier must
         *               accept the peer before the result is handed on
         */
        private SSLEngineResult checked(SSLEngineResult result) throws SSLException {
            // FINISHED appears only in the result of the wrap or unwrap call that completes a
            // handshake, never from getHandshakeStatus, so the verifier runs once per handshake; a
            // verifier that answers false turns that call into a failure and the result is not
            // handed on, so the client's handshake fails with this SSLException.
            if (verifier != null && result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                    && !verifier.verify(engine.getPeerHost(), engine.getSession())) {
                throw new SSLPeerUnverifiedException(
                        "The certificate of " + engine.getPeerHost() + " was refused by the hostname verifier");
            }
            return result;
        }

        @Override
        public SSLEngineResult wrap(ByteBuffer[] sources, int offset, int length, ByteBuffer destination)
                throws SSLException {
            // SSLEngine's shorter wrap and unwrap forms call these two abstract ones, so every
            // record passes through checked.
            return checked(engine.wrap(sources, offset, length, destination));
        }

        @Override
        public SSLEngineResult unwrap(ByteBuffer source, ByteBuffer[] destinations, int offset, int length)
                throws SSLException {
            // The unwrap that reads the server's last handshake message is where a client usually
            // sees FINISHED.
            return checked(engine.unwrap(source, destinations, offset, length));
        }

        @Override
        public void setSSLParameters(SSLParameters parameters) {
            // The JDK client asks for "HTTPS" here; the verifier checks the host instead.
            parameters.setEndpointIdentificationAlgorithm(null);
            // The caller's parameters object is changed in place before it is forwarded; without
            // this the real engine would also match the host against the certificate, so a
            // verifier could never accept a name the certificate lacks.
            engine.setSSLParameters(parameters);
        }

        @Override
        public SSLParameters getSSLParameters() {
            // Read back from the real engine, so the identification algorithm shows as null after
            // setSSLParameters has passed through here.
            return engine.getSSLParameters();
        }

        @Override
        public Runnable getDelegatedTask() {
            // Delegated tasks are the real engine's, and running them advances its handshake, not
            // a copy's.
            return engine.getDelegatedTask();
        }

        @Override
        public void closeInbound() throws SSLException {
            engine.closeInbound();
        }

        @Override
        public boolean isInboundDone() {
            return engine.isInboundDone();
        }

        @Override
        public void closeOutbound() {
            engine.closeOutbound();
        }

        @Override
        public boolean isOutboundDone() {
            return engine.isOutboundDone();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return engine.getSupportedCipherSuites();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return engine.getEnabledCipherSuites();
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            engine.setEnabledCipherSuites(suites);
        }

        @Override
        public String[] getSupportedProtocols() {
            return engine.getSupportedProtocols();
        }

        @Override
        public String[] getEnabledProtocols() {
            return engine.getEnabledProtocols();
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            engine.setEnabledProtocols(protocols);
        }

        @Override
        public SSLSession getSession() {
            // This is the session the verifier is given in checked, taken from the real engine.
            return engine.getSession();
        }

        @Override
        public SSLSession getHandshakeSession() {
            return engine.getHandshakeSession();
        }

        @Override
        public void beginHandshake() throws SSLException {
            engine.beginHandshake();
        }

        @Override
        public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
            // Forwarded as is; this status never reports FINISHED, which is why the check in
            // checked looks at the results of wrap and unwrap.
            return engine.getHandshakeStatus();
        }

        @Override
        public void setUseClientMode(boolean mode) {
            // Client mode must be set on the real engine, since it alone performs the handshake.
            engine.setUseClientMode(mode);
        }

        @Override
        public boolean getUseClientMode() {
            return engine.getUseClientMode();
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            engine.setNeedClientAuth(need);
        }

        @Override
        public boolean getNeedClientAuth() {
            return engine.getNeedClientAuth();
        }

        @Override
        public void setWantClientAuth(boolean want) {
            engine.setWantClientAuth(want);
        }

        @Override
        public boolean getWantClientAuth() {
            return engine.getWantClientAuth();
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            engine.setEnableSessionCreation(flag);
        }

        @Override
        public boolean getEnableSessionCreation() {
            return engine.getEnableSessionCreation();
        }

        @Override
        public String getApplicationProtocol() {
            return engine.getApplicationProtocol();
        }

        @Override
        public String getHandshakeApplicationProtocol() {
            return engine.getHandshakeApplicationProtocol();
        }

        @Override
        public void setHandshakeApplicationProtocolSelector(BiFunction<SSLEngine, List<String>, String> selector) {
            engine.setHandshakeApplicationProtocolSelector(selector);
        }

        @Override
        public BiFunction<SSLEngine, List<String>, String> getHandshakeApplicationProtocolSelector() {
            return engine.getHandshakeApplicationProtocolSelector();
        }
    }
}
