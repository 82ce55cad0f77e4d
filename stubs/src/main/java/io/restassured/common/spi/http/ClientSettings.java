// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.time.Duration;
import java.util.List;

public final class ClientSettings {

    private final HttpVersion version;
    private final Duration connectTimeout;
    private final Duration connectionRequestTimeout;
    private final ProxySettings proxy;
    private final TlsSettings tls;
    private final List<ClientCustomizer> customizers;

    public ClientSettings(HttpVersion version, Duration connectTimeout, Duration connectionRequestTimeout,
                          ProxySettings proxy, TlsSettings tls, List<ClientCustomizer> customizers) {
        this.version = version;
        this.connectTimeout = connectTimeout;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.proxy = proxy;
        this.tls = tls;
        this.customizers = customizers;
    }

    public HttpVersion version() {
        return version;
    }

    public Duration connectTimeout() {
        return connectTimeout;
    }

    public Duration connectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public ProxySettings proxy() {
        return proxy;
    }

    public TlsSettings tls() {
        return tls;
    }

    public List<ClientCustomizer> customizers() {
        return customizers;
    }

    /**
     * Names the proxy by its host and port alone, so that no password is printed.
     */
    @Override
    public String toString() {
        return "ClientSettings[version=" + version + ", connectTimeout=" + connectTimeout
                + ", connectionRequestTimeout=" + connectionRequestTimeout
                + ", proxy=" + (proxy == null ? null : proxy.host() + ":" + proxy.port()) + "]";
    }
}
