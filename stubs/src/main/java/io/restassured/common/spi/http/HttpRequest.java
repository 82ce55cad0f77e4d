// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.net.URI;
import java.util.List;

public final class HttpRequest {

    private final String method;
    private final URI uri;
    private final List<HttpHeader> headers;
    private final RequestBody body;
    private final RequestOptions options;

    /**
     * @param body null for a request without a body
     */
    public HttpRequest(String method, URI uri, List<HttpHeader> headers, RequestBody body, RequestOptions options) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
        this.options = options;
    }

    public String method() {
        return method;
    }

    public URI uri() {
        return uri;
    }

    public List<HttpHeader> headers() {
        return headers;
    }

    public RequestBody body() {
        return body;
    }

    public RequestOptions options() {
        return options;
    }
}
