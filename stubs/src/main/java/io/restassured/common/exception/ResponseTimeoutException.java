// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.exception;

import java.io.IOException;

public class ResponseTimeoutException extends IOException {

    public ResponseTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
