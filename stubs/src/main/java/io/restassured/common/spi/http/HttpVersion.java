// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

public enum HttpVersion {
    HTTP_1_1, HTTP_2
}
