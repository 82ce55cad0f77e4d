package io.restassured.http.jdk;

import io.restassured.common.spi.http.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Presents what a {@link RequestBody.ContentWriter} writes as an {@link InputStream}.
 * <p>
 * The writer writes on a thread of its own, and what it writes is handed over in chunks through a bounded
 * queue: writing blocks while the queue is full, and reading while nothing has been written yet.
 */
final class WriterPipe extends InputStream {

    /**
     * The largest chunk handed to the reader at once.
     */
    private static final int CHUNK_SIZE = 8192;

    /**
     * Put after the last chunk to mark the end of what was written; recognised by identity.
     */
    private static final byte[] END = new byte[0];

    /**
     * At most 16 chunks of up to CHUNK_SIZE bytes are queued, e.g. 16 × 8192 = 131072 bytes, plus
     * the writer's unflushed buffer.
     */
    private final BlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(16);

    /**
     * Set by the writing thread and read by the reading one, hence volatile.
     */
    private volatile Throwable failure;

    /**
     * Set by the one closing the stream, so that a writer that is still writing is not left blocked waiting
     * for it to be taken away.
     */
    private volatile boolean closed;

    /**
     * The chunk currently being read from, and how much of it has been read already.
     */
    private byte[] chunk = new byte[0];
    /**
     * chunk and position are only touched by the reading thread. The empty initial chunk makes the
     * first read take from the queue.
     */
    private int position;

    private WriterPipe() {
    }

    /**
     * Starts writing the given body on a thread of its own.
     *
     * @param writer what should write
     * @return the stream to read what is written from
     */
    static WriterPipe start(RequestBody.ContentWriter writer) {
        WriterPipe pipe = new WriterPipe();
        // A daemon thread, so a writer stuck on a full queue doesn't keep the JVM running.
        Thread writing = new Thread(() -> pipe.write(writer), "rest-assured-request-body");
        writing.setDaemon(true);
        writing.start();
        return pipe;
    }

    /**
     * Runs the writer; a failure is reported to the reader once it reaches the end of the stream.
     *
     * @param writer what should write
     */
    private void write(RequestBody.ContentWriter writer) {
        ChunkingOutputStream out = new ChunkingOutputStream();
        try {
            writer.writeTo(out);
            // The last partial chunk is sent here, since the writer isn't required to flush or
            // close the stream.
            out.flushBuffer();
        } catch (Throwable failure) {
            // Any Throwable, Errors included, is kept and rethrown to the reader instead of ending
            // the thread silently.
            this.failure = failure;
        }
        // END is queued even after a failure, so a blocked reader wakes and sees it.
        put(END);
    }

    /**
     * @return {@code false} when the stream has been closed, so that nothing more will be read
     */
    private boolean put(byte[] chunk) {
        try {
            // A full queue is polled rather than waited for, so that the writer stops once the stream is closed.
            while (!closed) {
                // With a 100 ms poll, the writer notices a close within about that long instead of
                // blocking forever.
                if (chunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted writer is treated like a closed stream, so flushBuffer fails the
            // writer with an IOException.
            return false;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        // Masking turns the signed byte into the 0–255 range InputStream.read() requires.
        return read == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Only END is empty, since flushBuffer never queues an empty chunk. Once END is reached it
        // stays current, so later reads return -1 or rethrow the failure again.
        while (position == chunk.length) {
            if (chunk == END) {
                return endOfStream();
            }
            try {
                chunk = chunks.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the request body");
            }
            position = 0;
        }
        // May return fewer bytes than asked for, never more than is left in the current chunk.
        int read = Math.min(length, chunk.length - position);
        System.arraycopy(chunk, position, bytes, offset, read);
        position += read;
        return read;
    }

    private int endOfStream() throws IOException {
        Throwable failure = this.failure;
        if (failure != null) {
            throw new IOException("Writing the request body failed: " + failure, failure);
        }
        return -1;
    }

    @Override
    public void close() {
        // closed is set before clearing, so a writer waiting in put stops instead of refilling the
        // freed space.
        closed = true;
        chunks.clear();
    }

    /**
     * Gathers what is written into chunks of at most {@value #CHUNK_SIZE} bytes, so that a writer writing a byte
     * at a time doesn't cost a trip through the queue for each byte.
     */
    private final class ChunkingOutputStream extends OutputStream {

        private final byte[] buffer = new byte[CHUNK_SIZE];

        private int count;

        @Override
        public void write(int value) throws IOException {
            // A full buffer is handed over only when more is written or at the final flush, never
            // eagerly.
            if (count == buffer.length) {
                flushBuffer();
            }
            buffer[count++] = (byte) value;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                if (count == buffer.length) {
                    flushBuffer();
                }
                int copied = Math.min(length, buffer.length - count);
                System.arraycopy(bytes, offset, buffer, count, copied);
                count += copied;
                offset += copied;
                length -= copied;
            }
        }

        private void flushBuffer() throws IOException {
            if (count > 0) {
                // The buffer is reused, so the queue must get a copy of just the filled part.
                if (!WriterPipe.this.put(Arrays.copyOf(buffer, count))) {
                    // The stream has been closed by the one reading it.
                    throw new IOException("The request body is no longer read");
                }
                count = 0;
            }
        }

        @Override
        public void close() throws IOException {
            flushBuffer();
        }
    }
}
