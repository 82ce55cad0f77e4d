/*
 * Posts request bodies of each kind to the echo server and checks what arrives: the bytes, the
 * Content-Type and the Expect header. Each test gets a new echo server and client, closed after
 * it. The tests cover large and unsized writer bodies, a writer that fails partway, the Expect
 * header given by hand or through RequestOptions, and the headers the provider refuses before
 * sending.
 */
package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpServer;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpHeader;
import io.restassured.common.spi.http.HttpRequest;
import io.restassured.common.spi.http.HttpResponse;
import io.restassured.common.spi.http.RequestBody;
import io.restassured.common.spi.http.RequestOptions;
import io.restassured.common.spi.http.UnsupportedFeatureException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestsTest {

    private HttpServer server;

    private HttpClientInstance client;

    @BeforeEach
    void start() throws Exception {
        server = Http.echo();
        client = Http.client();
    }

    @AfterEach
    void stop() {
        client.close();
        server.stop(0);
    }

    /**
     * Every post goes to "/" of the echo server, which returns the body and the headers it
     * received.
     */
    private HttpResponse post(RequestBody body, HttpHeader... headers) throws IOException {
        return client.send(Http.request("POST", Http.uri(server, "/"), body, headers));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void eachBodyArrivesWholeWithItsContentType(@TempDir Path folder) throws Exception {
        Path file = Files.write(folder.resolve("body.csv"), bytes("a,b"));
        // Each text except the file's is its body type's name in lower case, for example "stream"
        // for the stream body, which is what the check below relies on; the file holds "a,b" and
        // is compared on its own.
        List<RequestBody> bodies = List.of(
                RequestBody.ofBytes(bytes("bytes"), "text/plain"),
                RequestBody.ofFile(file.toFile(), "text/csv"),
                RequestBody.ofStream(new ByteArrayInputStream(bytes("stream")), 6, "application/octet-stream"),
                RequestBody.ofWriter(out -> out.write(bytes("writer")), 6, true, "text/x-writer"));
        // Each answer is read and closed by Http.text, so no connection is left open across the
        // loop.
        for (RequestBody body : bodies) {
            HttpResponse response = post(body);
            assertEquals(body.getContentType(), Http.header(response, "Received-Type"));
            assertEquals(body.getType() == RequestBody.Type.FILE ? "a,b" : body.getType().name().toLowerCase(),
                    Http.text(response));
        }
        // A content-type header given on the request, in any case, wins over the body's own type.
        HttpResponse typed = post(RequestBody.ofBytes(bytes("{}"), "text/plain"), new HttpHeader("content-type", "application/json"));
        assertEquals("application/json", Http.header(typed, "Received-Type"));
        typed.close();
    }

    @Test
    void longAndUnsizedWritersAreStreamedWhole() throws Exception {
        // Just over a mebibyte of 'x', so the writer's output cannot arrive as one small piece.
        byte[] large = new byte[1024 * 1024 + 1000];
        Arrays.fill(large, (byte) 'x');
        HttpResponse sized = post(RequestBody.ofWriter(out -> out.write(large), large.length, true, null));
        assertArrayEquals(large, sized.body().readAllBytes());
        sized.close();
        // A length of -1 leaves the size unknown; the writer writes 20000 single digit bytes one
        // at a time.
        HttpResponse unsized = post(RequestBody.ofWriter(out -> {
            for (int i = 0; i < 20000; i++) {
                out.write('0' + i % 10);
            }
        }, -1, true, null));
        // Only the length is checked; all 20000 bytes must arrive.
        assertEquals(20000, unsized.body().readAllBytes().length);
        unsized.close();
    }

    @Test
    void aFailingWriterFailsTheRequest() {
        IOException failure = new IOException("the writer failed");
        // The writer has already written 10000 bytes when it throws, so the failure comes while
        // the body is being sent.
        IOException thrown = assertThrows(IOException.class, () -> post(RequestBody.ofWriter(out -> {
            out.write(new byte[10000]);
            throw failure;
        }, -1, false, null)));
        Throwable cause = thrown;
        // The failure may come back wrapped, so the cause chain is walked until the same object is
        // found or the chain ends.
        while (cause != null && cause != failure) {
            cause = cause.getCause();
        }
        assertSame(failure, cause, "the failure is carried");
    }

    @Test
    void expectsOnlyToContinue() throws Exception {
        RequestBody body = RequestBody.ofBytes(bytes("continued"), null);
        HttpRequest asked = new HttpRequest("PUT", Http.uri(server, "/"), List.of(), body, new RequestOptions(true, null, null));
        // The header is given in mixed case and the second request asks through RequestOptions
        // instead; both sends happen before either answer is checked.
        for (HttpResponse response : List.of(post(body, new HttpHeader("Expect", "100-Continue")), client.send(asked))) {
            // Lowered, since the case in which Expect arrives may differ from the one sent.
            assertEquals("100-continue", Http.header(response, "Received-Expect").toLowerCase());
            assertEquals("continued", Http.text(response));
        }

        // Any Expect value other than 100-continue is refused before sending.
        assertThrows(UnsupportedFeatureException.class, () -> post(body, new HttpHeader("Expect", "102-processing")));
        for (String restricted : List.of("Host", "Connection")) {
            UnsupportedFeatureException refused = assertThrows(UnsupportedFeatureException.class,
                    () -> post(body, new HttpHeader(restricted, "x")));
            // The message names the JDK client's system property that governs restricted headers
            // such as Host and Connection.
            assertTrue(refused.getMessage().contains("jdk.httpclient.allowRestrictedHeaders"), refused.getMessage());
        }
    }
}
