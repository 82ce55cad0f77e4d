// Stands in for the host library's SPI, which can't be had here; it is no part of the client.
package io.restassured.common.spi.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request's body, of one of four {@link Type}s. A content length of -1 is an unknown one.
 */
public final class RequestBody {

    public enum Type {
        BYTES, FILE, STREAM, WRITER
    }

    /**
     * Writes a body straight into the request.
     */
    @FunctionalInterface
    public interface ContentWriter {

        void writeTo(OutputStream out) throws IOException;
    }

    private final Type type;
    private final Object content;
    private final long contentLength;
    private final boolean repeatable;
    private final String contentType;

    private RequestBody(Type type, Object content, long contentLength, boolean repeatable, String contentType) {
        this.type = type;
        this.content = content;
        this.contentLength = contentLength;
        this.repeatable = repeatable;
        this.contentType = contentType;
    }

    public static RequestBody ofBytes(byte[] bytes, String contentType) {
        return new RequestBody(Type.BYTES, bytes, bytes.length, true, contentType);
    }

    public static RequestBody ofFile(File file, String contentType) {
        return new RequestBody(Type.FILE, file, file.length(), true, contentType);
    }

    /**
     * A stream can be read once, so its body can't be sent again.
     */
    public static RequestBody ofStream(InputStream stream, long contentLength, String contentType) {
        return new RequestBody(Type.STREAM, stream, contentLength, false, contentType);
    }

    public static RequestBody ofWriter(ContentWriter writer, long contentLength, boolean repeatable,
                                       String contentType) {
        return new RequestBody(Type.WRITER, writer, contentLength, repeatable, contentType);
    }

    public Type getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public byte[] getBytes() {
        return (byte[]) content;
    }

    public File getFile() {
        return (File) content;
    }

    public InputStream getStream() {
        return (InputStream) content;
    }

    public ContentWriter getWriter() {
        return (ContentWriter) content;
    }
}
