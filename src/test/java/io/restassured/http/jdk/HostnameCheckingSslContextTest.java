package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HostnameVerification;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.TlsSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HostnameCheckingSslContextTest {

    /**
     * Holds a key and certificate made for "localhost" only, and serves as the trust store too.
     */
    private static final File STORE = new File("src/test/resources/localhost.p12");

    /**
     * Shared by all tests; started in start and stopped in stop.
     */
    private static HttpsServer server;

    @BeforeAll
    static void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The server reads the store from the class path, while the client is given the same store
        // by its file path in STORE; both use the same password for the store and the key.
        keyStore.load(HostnameCheckingSslContextTest.class.getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers leave the server with the default trust, and it does not ask the
        // client for a certificate.
        sslContext.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back from getAddress in get.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            byte[] body = "secret".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Each call builds its own client from the given settings and closes it after reading the
     * answer as text.
     */
    private static String get(TlsSettings tls) throws IOException {
        ClientSettings settings = new ClientSettings(HttpVersion.HTTP_1_1, null, null, null, tls, List.of());
        try (HttpClientInstance client = Http.provider().newClient(settings)) {
            URI uri = URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/");
            return Http.text(client.send(Http.request("GET", uri, null)));
        }
    }

    private static TlsSettings trusting(HostnameVerification hostnames, HostnameVerifier verifier) {
        // The server's own store serves as the client's trust store, so the certificate itself is
        // trusted and only the host name is left to decide the outcome.
        return new TlsSettings(STORE, "changeit", null, hostnames, verifier);
    }

    @Test
    void checksTheHostAsTheSettingsSay() throws Exception {
        assertThrows(SSLException.class, () -> get(trusting(HostnameVerification.STRICT, null)));
        assertEquals("secret", get(trusting(HostnameVerification.ALLOW_ALL, null)));
        assertEquals("secret", get(trusting(HostnameVerification.CUSTOM, (host, session) -> host.equals("127.0.0.1"))));
        // A verifier that refuses every host ends the handshake with SSLPeerUnverifiedException,
        // which is an SSLException.
        assertThrows(SSLException.class, () -> get(trusting(HostnameVerification.CUSTOM, (host, session) -> false)));
        assertEquals("secret", get(new TlsSettings(null, null, "TLS", HostnameVerification.STRICT, null)));
    }
}
