// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

public final class HttpHeader {

    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }
}
