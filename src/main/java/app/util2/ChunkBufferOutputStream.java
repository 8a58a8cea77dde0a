/*
 * Gathers single-byte writes in a caller-supplied array and passes them to the wrapped stream as
 * one block when the array fills, on flush, and on close.
 */
package app.util2;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkBufferOutputStream extends OutputStream {
    private byte[] buf;
    /**
     * Number of bytes in buf that are waiting to be written.
     */
    private int count;
    private OutputStream out;

    public ChunkBufferOutputStream(OutputStream out_, byte[] buf_) {
        this.out = out_;
        this.buf = buf_;
    }

    @Override
    public void close() throws IOException {
        if (this.out != null) {
            try {
                // Pending bytes are written before closing. The finally still closes the wrapped
                // stream and marks this stream closed if flush throws.
                flush();
            } finally {
                this.out.close();
                this.out = null;
            }
        }
    }

    @Override
    public void flush() throws IOException {
        if (this.out == null) {
            throw new IOException("OutputStream is closed");
        }
        if (this.count > 0) {
            this.out.write(this.buf, 0, this.count);
        }
        this.out.flush();
        this.count = 0;
    }

    @Override
    public void write(int b) throws IOException {
        if (this.out == null) {
            throw new IOException("OutputStream is closed");
        } else if (this.count >= this.buf.length) {
            flush();
        }
        byte[] bytes = this.buf;
        int i = this.count;
        this.count = i + 1;
        bytes[i] = (byte) b;
    }
}
