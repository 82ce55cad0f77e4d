// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class HttpResponse implements Closeable {

    private final String protocolVersion;
    private final int statusCode;
    private final String statusText;
    private final List<HttpHeader> headers;
    private final long contentLength;
    private final InputStream body;
    private final Closeable onClose;

    /**
     * @param contentLength -1 when unknown
     * @param body          null for a response without a body
     * @param onClose       run by {@link #close()}, to free what the client holds for this response
     */
    public HttpResponse(String protocolVersion, int statusCode, String statusText, List<HttpHeader> headers,
                        long contentLength, InputStream body, Closeable onClose) {
        this.protocolVersion = protocolVersion;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.headers = headers;
        this.contentLength = contentLength;
        this.body = body;
        this.onClose = onClose;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    public int statusCode() {
        return statusCode;
    }

    public String statusText() {
        return statusText;
    }

    public List<HttpHeader> headers() {
        return headers;
    }

    public long contentLength() {
        return contentLength;
    }

    public InputStream body() {
        return body;
    }

    @Override
    public void close() throws IOException {
        onClose.close();
    }
}
