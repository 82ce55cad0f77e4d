package io.restassured.http.jdk;

import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.UnsupportedFeatureException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.Authenticator;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * HTTP/2 and customizers, against a server that speaks HTTP/2 in the clear (h2c).
 */
class Http2Test {

    /**
     * Started once for all tests and stopped after them.
     */
    private static Server server;

    /**
     * Base address of the server, set only after it has started.
     */
    private static URI uri;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        HttpConfiguration configuration = new HttpConfiguration();
        // Both factories share one configuration; the HTTP/1.1 one comes first and h2c is offered
        // alongside, so a client that opens in HTTP/1.1 and asks to upgrade can switch to HTTP/2
        // on the same port.
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(configuration),
                new HTTP2CServerConnectionFactory(configuration));
        // No port is set, so the connector takes a free one, known only after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                if (target.equals("/moved")) {
                    // The redirect points to "/", the path that answers normally.
                    response.sendRedirect("/");
                } else {
                    response.getWriter().write("answered");
                }
                // Marks the request handled so Jetty does not add its own not-found answer.
                base.setHandled(true);
            }
        });
        server.start();
        // Built after start, since only then does the connector hold its real port.
        uri = URI.create("http://127.0.0.1:" + connector.getLocalPort());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void speaksHttp2WhenAsked() throws Exception {
        ClientSettings settings = new ClientSettings(HttpVersion.HTTP_2, null, null, null, null, List.of());
        try (HttpClientInstance client = Http.provider().newClient(settings)) {
            HttpResponse response = client.send(Http.request("GET", uri.resolve("/"), null));
            // The provider reports HTTP/2 as "HTTP/2.0", so this shows the upgrade took place.
            assertEquals("HTTP/2.0", response.protocolVersion());
            assertEquals("answered", Http.text(response));
        }
    }

    @Test
    void customizersChangeTheBuilderButNotRedirects() throws Exception {
        // The customizer receives the builder untyped and casts it to the JDK builder, the type
        // the provider reports as its builder type.
        try (HttpClientInstance client = Http.client(builder -> ((HttpClient.Builder) builder)
                .version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.ALWAYS))) {
            HttpResponse response = client.send(Http.request("GET", uri.resolve("/moved"), null));
            // The 302 comes back to the caller even though the customizer asked to follow every
            // redirect.
            assertEquals(302, response.statusCode());
            assertEquals("HTTP/2.0", response.protocolVersion());
            // Closed by hand, since this answer is not read through Http.text.
            response.close();
        }
        try (HttpClientInstance client = Http.client(builder -> ((HttpClient.Builder) builder)
                .authenticator(new Authenticator() { }))) {
            // The client is built without error; only send refuses, once the authenticator is
            // found.
            assertThrows(UnsupportedFeatureException.class, () -> client.send(Http.request("GET", uri.resolve("/"), null)));
        }
    }
}
