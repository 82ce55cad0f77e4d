/*
 * Checks the jdk provider's basics against a fresh server and client for every test: lookup by
 * name, its builder type and sharing, a lower-case method, repeated request and response headers,
 * bodiless answers, an unfollowed redirect and a request carrying a PasswordAuthentication. The
 * server adds two Tag headers to every answer, picks its status from the path and returns the
 * request's Accept values, joined by commas, as the body.
 */
package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpServer;
import io.restassured.common.spi.http.ClientSharing;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpClientProvider;
import io.restassured.common.spi.http.HttpHeader;
import io.restassured.common.spi.http.HttpRequest;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.RequestOptions;
import io.restassured.common.spi.http.UnsupportedFeatureException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.PasswordAuthentication;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JdkHttpClientProviderTest {

    /**
     * A new server per test, stopped in stop.
     */
    private HttpServer server;

    /**
     * A new client per test, closed in stop before its server goes.
     */
    private HttpClientInstance client;

    @BeforeEach
    void start() throws Exception {
        server = Http.server(exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Tag", "a");
            exchange.getResponseHeaders().add("Tag", "b");
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "/elsewhere");
            }
            // get("Accept") is null when no Accept is sent, and String.join then throws, so every
            // request that reaches this handler carries an Accept header.
            byte[] body = String.join(",", exchange.getRequestHeaders().get("Accept")).getBytes(StandardCharsets.UTF_8);
            // "/moved" gives 302, "/empty" gives 204 and any other path 200.
            int status = path.equals("/moved") ? 302 : path.equals("/empty") ? 204 : 200;
            // A 204 or a HEAD answer gets -1 as its length and nothing is written, so no body is
            // sent.
            boolean bodiless = status == 204 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, bodiless ? -1 : body.length);
            if (!bodiless) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        client = Http.client();
    }

    @AfterEach
    void stop() {
        client.close();
        server.stop(0);
    }

    @Test
    void isFoundByItsNameAndSendsAGet() throws Exception {
        HttpClientProvider provider = Http.provider();
        // The builder type is the JDK's own HttpClient.Builder, the type customizers cast to in
        // Http2Test.
        assertEquals(HttpClient.Builder.class, provider.builderType());
        assertEquals(ClientSharing.SHARED, provider.sharing());

        // The method is given in lower case and two Accept headers share one name; both values
        // reach the server in order.
        HttpResponse response = client.send(Http.request("get", Http.uri(server, "/"), null,
                new HttpHeader("Accept", "text/plain"), new HttpHeader("Accept", "text/html")));
        assertEquals(200, response.statusCode());
        assertEquals("HTTP/1.1", response.protocolVersion());
        // Both Tag values come back, in the order the server added them.
        assertEquals(List.of("a", "b"), response.headers().stream().filter(header -> header.name().equalsIgnoreCase("Tag"))
                .map(HttpHeader::value).collect(Collectors.toList()));
        assertEquals("text/plain,text/html", Http.text(response));
    }

    @Test
    void bodilessAnswersAndRedirectsComeBackAsTheyAre() throws Exception {
        HttpHeader accept = new HttpHeader("Accept", "*/*");
        try (HttpResponse head = client.send(Http.request("HEAD", Http.uri(server, "/"), null, accept));
             HttpResponse empty = client.send(Http.request("GET", Http.uri(server, "/empty"), null, accept))) {
            assertEquals(200, head.statusCode());
            // A HEAD answer and a 204 both come back with a null body, not an empty one.
            assertNull(head.body());
            assertEquals(204, empty.statusCode());
            assertNull(empty.body());
        }
        // The redirect is not followed: the 302 itself is returned, with Location exactly as the
        // server sent it.
        HttpResponse moved = client.send(Http.request("GET", Http.uri(server, "/moved"), null, accept));
        assertEquals(302, moved.statusCode());
        assertEquals("/elsewhere", Http.header(moved, "Location"));
        moved.close();
    }

    @Test
    void refusesNtlm() {
        // The third option carries a user name and password; the provider refuses such a request
        // with UnsupportedFeatureException.
        HttpRequest request = new HttpRequest("GET", Http.uri(server, "/"), List.of(), null,
                new RequestOptions(false, null, new PasswordAuthentication("user", "secret".toCharArray())));
        assertThrows(UnsupportedFeatureException.class, () -> client.send(request));
    }
}
