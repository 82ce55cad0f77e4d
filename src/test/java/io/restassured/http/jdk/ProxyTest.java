/*
 * Sends requests through a plain HTTP proxy that asks for Basic credentials and counts every
 * request it sees. Without the right Proxy-Authorization it answers 407 with a challenge; with it,
 * it answers with the method, the full target URI and the body, so a test sees what the client
 * forwarded. The tests show the client answering the challenge once when the body can be sent
 * again, handing back the 407 when it can't, and refusing an HTTPS proxy or an HTTPS target before
 * anything is sent.
 */
package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpServer;
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.ProxySettings;
import io.restassured.common.spi.http.RequestBody;
import io.restassured.common.spi.http.UnsupportedFeatureException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProxyTest {

    /**
     * The target, which needn't resolve since the proxy answers for it.
     */
    private static final URI TARGET = URI.create("http://target.invalid/path");

    /**
     * Counts every request that reaches the proxy, refused ones included; each test gets its own
     * count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    private HttpServer proxy;

    @BeforeEach
    void start() throws Exception {
        // The password holds a non-ASCII letter, so the expected header matches only when the
        // credentials are encoded as UTF-8 before Base64.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:pässe".getBytes(StandardCharsets.UTF_8));
        proxy = Http.server(exchange -> {
            requests.incrementAndGet();
            // The body is read in both branches, and the 200 answer echoes it.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                // -1 sends the 407 with no body.
                exchange.sendResponseHeaders(407, -1);
            } else {
                byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
    }

    @AfterEach
    void stop() {
        proxy.stop(0);
    }

    private ClientSettings through(String scheme) {
        ProxySettings settings = new ProxySettings(scheme, "127.0.0.1", proxy.getAddress().getPort(), "user", "pässe");
        return new ClientSettings(HttpVersion.HTTP_1_1, null, null, settings, null, List.of());
    }

    @Test
    void answersTheChallengeOnceWhenTheBodyCanBeSentAgain() throws Exception {
        try (HttpClientInstance client = Http.provider().newClient(through("http"))) {
            // The trailing space stands for the empty body.
            assertEquals("GET " + TARGET + " ", Http.text(client.send(Http.request("GET", TARGET, null))));
            RequestBody bytes = RequestBody.ofBytes("sent".getBytes(StandardCharsets.UTF_8), null);
            assertEquals("POST " + TARGET + " sent", Http.text(client.send(Http.request("POST", TARGET, bytes))));
            // Four requests for two sends: each went out once without credentials, met the 407,
            // and went again with them.
            assertEquals(4, requests.get());

            // A stream body can be read only once, so it cannot be sent again after the challenge,
            // and the 407 itself is returned.
            RequestBody stream = RequestBody.ofStream(new ByteArrayInputStream(new byte[]{1}), 1, null);
            try (HttpResponse refused = client.send(Http.request("POST", TARGET, stream))) {
                assertEquals(407, refused.statusCode());
            }
        }
    }

    @Test
    void refusesWhatItCantDoBeforeSending() throws Exception {
        // An "https" proxy is refused when the client is built.
        assertThrows(UnsupportedFeatureException.class, () -> Http.provider().newClient(through("https")));
        try (HttpClientInstance client = Http.provider().newClient(through("http"))) {
            URI secure = URI.create("https://target.invalid/path");
            // An HTTPS target through this HTTP proxy is refused at send.
            assertThrows(UnsupportedFeatureException.class, () -> client.send(Http.request("GET", secure, null)));
        }
        // No request reached the proxy, so both refusals came before sending.
        assertEquals(0, requests.get());
    }
}
