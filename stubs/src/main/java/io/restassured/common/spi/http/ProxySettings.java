// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

public final class ProxySettings {

    private final String scheme;
    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    public ProxySettings(String scheme, String host, int port, String userName, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String scheme() {
        return scheme;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String userName() {
        return userName;
    }

    public String password() {
        return password;
    }
}
