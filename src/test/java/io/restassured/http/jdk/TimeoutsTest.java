/*
 * Checks that the client reports its two kinds of timeout as two different exceptions. A response
 * that doesn't arrive within the request's read timeout must give ResponseTimeoutException. A TCP
 * connect that can't finish within the client's connect timeout must give
 * ConnectionTimeoutException. The first test stalls a JDK HttpServer handler well past a 200 ms
 * read timeout. The second fills the accept queue of a loopback ServerSocket that never accepts,
 * so a 300 ms connect to it hangs, and each test frees its server or sockets in a finally block.
 */
package io.restassured.http.jdk;

import com.sun.net.httpserver.HttpServer;
import io.restassured.common.exception.ConnectionTimeoutException;
import io.restassured.common.exception.ResponseTimeoutException;
import io.restassured.common.spi.http.ClientSettings;
import io.restassured.common.spi.http.HttpClientInstance;
import io.restassured.common.spi.http.HttpRequest;
import io.restassured.common.spi.http.HttpVersion;
import io.restassured.common.spi.http.RequestOptions;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;

class TimeoutsTest {

    @Test
    void aSlowAnswerTimesOut() throws Exception {
        HttpServer server = Http.server(exchange -> {
            try {
                // Sleeping 1000 ms, five times the 200 ms read timeout set below, makes sure the
                // client gives up before any response comes.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Setting the interrupt flag again keeps the interruption visible, and the
                // exchange is still closed below.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        HttpRequest request = new HttpRequest("GET", Http.uri(server, "/"), List.of(), null,
                new RequestOptions(false, Duration.ofMillis(200), null));
        try (HttpClientInstance client = Http.client()) {
            assertThrows(ResponseTimeoutException.class, () -> client.send(request));
        } finally {
            // A delay of 0 stops the server at once instead of waiting for the handler that is
            // still sleeping.
            server.stop(0);
        }
    }

    @Test
    void aConnectThatCantCompleteTimesOut() throws Exception {
        List<Socket> queued = new ArrayList<>();
        // Port 0 picks a free port, and the backlog of 1 keeps the queue small; since accept is
        // never called, each connect stays queued.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Connects that are never accepted fill the queue, until the next one hangs.
            for (int i = 0; i < 10; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    // The operating system may queue more connects than the backlog asks for, so
                    // up to 10 are tried. The first one to time out within 200 ms shows the queue
                    // is full. It stays in the list so that it is closed too.
                    socket.connect(full.getLocalSocketAddress(), 200);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            ClientSettings settings = new ClientSettings(HttpVersion.HTTP_1_1, Duration.ofMillis(300), null, null, null, List.of());
            // The client connects to the same full socket, so its connect can't complete either.
            URI uri = URI.create("http://127.0.0.1:" + full.getLocalPort() + "/");
            try (HttpClientInstance client = Http.provider().newClient(settings)) {
                assertThrows(ConnectionTimeoutException.class, () -> client.send(Http.request("GET", uri, null)));
            }
        } finally {
            // Closing every queued socket, including the one that timed out, frees the connections
            // whether or not the assertion passed.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }
}
