// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.exception;

import java.io.IOException;

public class ConnectionTimeoutException extends IOException {

    public ConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
