/*
 * Serves single-byte reads from a caller-supplied array that is refilled by one bulk read of the
 * wrapped stream whenever it runs out, so each byte read does not reach the wrapped stream.
 */
package app.util2;

import java.io.IOException;
import java.io.InputStream;

public class ChunkBufferInputStream extends InputStream {
    private byte[] buffer;
    private InputStream in;
    /**
     * limit is the count of valid bytes in buffer, or -1 once the wrapped stream has reported end.
     * pos is the index of the next byte to return. Both start at 0, so the first read refills the
     * buffer.
     */
    private int limit;
    private int pos;

    public ChunkBufferInputStream(InputStream inp, byte[] buf) {
        this.in = inp;
        this.buffer = buf;
    }

    @Override
    public void close() throws IOException {
        if (this.in != null) {
            this.in.close();
            this.in = null;
        }
    }

    @Override
    public int read() throws IOException {
        if (this.in == null) {
            throw new IOException("InputStream is closed");
        } else if (this.pos < this.limit) {
            byte[] buf = this.buffer;
            int i = this.pos;
            this.pos = i + 1;
            // Masking with 255 maps each byte to 0..255, so only end of stream returns -1.
            return buf[i] & 255;
        } else if (this.limit == -1) {
            return -1;
        } else {
            // refill the buffer from the underlying stream
            this.limit = this.in.read(this.buffer);
            if (this.limit == -1) {
                return -1;
            }
            // Byte 0 is returned now, so the next call continues at index 1.
            this.pos = 1;
            return this.buffer[0] & 255;
        }
    }
}
