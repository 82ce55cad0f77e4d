package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import io.restassured.common.spi.http.ClientCustomizer;
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpClientProvider;
import io.restassured.common.spi.http.HttpHeader;
import io.restassured.common.spi.http.HttpRequest;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.RequestBody;
import io.restassured.common.spi.http.RequestOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ServiceLoader;

/**
 * What the tests share: the provider as the host finds it, a server on 127.0.0.1 and a request to send to it.
 */
final class Http {

    /**
     * Only static helpers, so no instance is made.
     */
    private Http() {
    }

    static HttpClientProvider provider() {
        // Throws NoSuchElementException when no provider on the class path is named "jdk".
        return ServiceLoader.load(HttpClientProvider.class).stream().map(ServiceLoader.Provider::get)
                .filter(provider -> provider.name().equals("jdk")).findFirst().orElseThrow();
    }

    static HttpClientInstance client(ClientCustomizer... customizers) {
        // HTTP/1.1 and no other settings; the customizers keep the order they are passed in.
        return provider().newClient(new ClientSettings(HttpVersion.HTTP_1_1, null, null, null, null, List.of(customizers)));
    }

    /**
     * A server on 127.0.0.1 whose handler answers every path; the caller stops it.
     */
    static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 picks a free port, so tests can run side by side; uri reads the real one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Answers 200 with the request's body, and its Content-Type and Expect in the headers Received-Type and
     * Received-Expect.
     */
    static HttpServer echo() throws IOException {
        return server(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // String.valueOf turns a missing header into the text "null", so a test can tell that
            // nothing was sent.
            exchange.getResponseHeaders().add("Received-Type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            exchange.getResponseHeaders().add("Received-Expect", String.valueOf(exchange.getRequestHeaders().getFirst("Expect")));
            // With HttpServer, -1 means no body at all, while 0 would mean a body of unknown
            // length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    static URI uri(HttpServer server, String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    static HttpRequest request(String method, URI uri, RequestBody body, HttpHeader... headers) {
        // The first option is false, so no 100-continue is asked for unless a header says so.
        return new HttpRequest(method, uri, List.of(headers), body, new RequestOptions(false, null, null));
    }

    static String text(HttpResponse response) throws IOException {
        // The try closes the answer even when reading fails; a null body, as for HEAD, throws
        // NullPointerException here.
        try (response) {
            return new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String header(HttpResponse response, String name) {
        // Names are matched ignoring case and the first value wins; null when the header is
        // absent.
        return response.headers().stream().filter(header -> header.name().equalsIgnoreCase(name))
                .map(HttpHeader::value).findFirst().orElse(null);
    }
}
