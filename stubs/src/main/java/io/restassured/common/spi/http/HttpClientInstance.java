// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.io.Closeable;
import java.io.IOException;

public interface HttpClientInstance extends Closeable {

    HttpResponse send(HttpRequest request) throws IOException;

    @Override
    void close();
}
