/*
 * Holds one HTTP exchange's connection, wrapped streams, reader and worker thread so that another
 * thread can cancel or close them. Each of these references is read and written under the instance
 * monitor through small accessors, while cancelled is volatile and is read without a lock. A
 * caller opens a connection with open, openWithBody or openStreaming, wraps the response with
 * createInput or createReader, and registers its thread with setThread. Finally it calls close.
 * cancel marks the session and interrupts the registered thread.
 */
package app.util2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpSession {
    private volatile boolean cancelled;
    private HttpURLConnection connection;
    private ChunkBufferInputStream inputStream;
    private BufferedReader reader;
    private ChunkBufferOutputStream outputStream;
    private Thread thread;

    private void disconnectConnection() {
        DebugLog.logDebug(HttpSession.class, "disconnect");
        HttpURLConnection connection = getConnection();
        if (connection != null) {
            connection.disconnect();
            // The reference is cleared, so a later close skips the disconnect.
            setConnection(null);
        }
    }

    /**
     * The stream is closed outside the lock, and only then is the field cleared. closeOutput and
     * closeReader follow the same pattern.
     */
    private void closeInput() throws IOException {
        ChunkBufferInputStream input = getInput();
        if (input != null) {
            input.close();
            synchronized (this) {
                this.inputStream = null;
            }
        }
    }

    private void closeOutput() throws IOException {
        ChunkBufferOutputStream output = getOutput();
        if (output != null) {
            output.close();
            synchronized (this) {
                this.outputStream = null;
            }
        }
    }

    private void closeReader() throws IOException {
        BufferedReader reader = getReader();
        if (reader != null) {
            reader.close();
            synchronized (this) {
                this.reader = null;
            }
        }
    }

    private HttpURLConnection getConnection() {
        HttpURLConnection httpURLConnection;
        synchronized (this) {
            httpURLConnection = this.connection;
        }
        return httpURLConnection;
    }

    private ChunkBufferInputStream getInput() {
        ChunkBufferInputStream chunkBufferInputStream;
        synchronized (this) {
            chunkBufferInputStream = this.inputStream;
        }
        return chunkBufferInputStream;
    }

    private ChunkBufferOutputStream getOutput() {
        ChunkBufferOutputStream chunkBufferOutputStream;
        synchronized (this) {
            chunkBufferOutputStream = this.outputStream;
        }
        return chunkBufferOutputStream;
    }

    private BufferedReader getReader() {
        BufferedReader bufferedReader;
        synchronized (this) {
            bufferedReader = this.reader;
        }
        return bufferedReader;
    }

    private HttpURLConnection setConnection(HttpURLConnection connection_) {
        synchronized (this) {
            this.connection = connection_;
        }
        return connection_;
    }

    /**
     * Only the first call has an effect: it interrupts the thread registered at that moment and
     * unregisters it. A thread registered after cancellation is never interrupted by this method.
     */
    public synchronized void cancel() {
        if (!this.cancelled) {
            this.cancelled = true;
            Thread thread = getThread();
            if (thread != null) {
                thread.interrupt();
                setThread(null);
            }
        }
    }

    /**
     * Resources are released in this order: input, output, reader, connection. If any close
     * throws, the steps after it do not run.
     */
    public void close() throws IOException {
        closeInput();
        closeOutput();
        closeReader();
        disconnectConnection();
    }

    public HttpURLConnection open(String method, URL url) throws IOException {
        String urlString = url.toString();
        DebugLog.logDebug(HttpSession.class, "connect: " + urlString);
        HttpURLConnection httpUrlConn = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 120 s between reads.
        httpUrlConn.setConnectTimeout(10000);
        httpUrlConn.setReadTimeout(120000);
        httpUrlConn.setRequestMethod(method);
        return setConnection(httpUrlConn);
    }

    /**
     * The body is encoded as UTF-8 and written through a 2048-byte buffer. Closing it in the
     * finally flushes the body, and the stream is closed even if the write throws. The caller
     * still has to read the response from the returned connection.
     */
    public HttpURLConnection openWithBody(String method, URL url, String body) throws IOException {
        OutputStream output = null;
        try {
            HttpURLConnection connection = open(method, url);
            connection.setDoOutput(true);
            output = new BufferedOutputStream(connection.getOutputStream(), 2048);
            output.write(body.getBytes("UTF-8"));
            return connection;
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * key and value are added as one request header. In fixed-length streaming mode,
     * HttpURLConnection throws if the bytes read from input do not add up to exactly
     * contentLength.
     */
    public HttpURLConnection openStreaming(String method, URL url, String key, String value, int contentLength, InputStream input) throws IOException {
        BufferedOutputStream output = null;
        HttpURLConnection connection;
        try {
            connection = open(method, url);
            connection.addRequestProperty(key, value);
            connection.setFixedLengthStreamingMode(contentLength);
            connection.setDoOutput(true);
            output = new BufferedOutputStream(connection.getOutputStream(), 2048);
            // input is copied in chunks of up to 2048 bytes until it returns -1. input is not
            // closed here.
            byte[] buf = new byte[2048];
            while (true) {
                int len = input.read(buf);
                if (len == -1) {
                    break;
                }
                output.write(buf, 0, len);
            }
        } catch (Throwable th) {
            if (output != null) {
                output.close();
            }
            throw th;
        }
        output.close();
        return connection;
    }

    public Thread getThread() {
        Thread thread;
        synchronized (this) {
            thread = this.thread;
        }
        return thread;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public BufferedReader createReader(InputStream in_, String charset) throws UnsupportedEncodingException {
        BufferedReader bufferedReader;
        synchronized (this) {
            // Registers the new reader so close can reach it. A reader registered earlier is
            // replaced without being closed.
            this.reader = new BufferedReader(new InputStreamReader(in_, charset));
            bufferedReader = this.reader;
        }
        return bufferedReader;
    }

    public ChunkBufferInputStream createInput(InputStream in_, byte[] buffer) {
        ChunkBufferInputStream chunkBufferInputStream;
        synchronized (this) {
            // Wraps in_ around the caller's buffer and registers it for close, replacing any
            // earlier input without closing it.
            this.inputStream = new ChunkBufferInputStream(in_, buffer);
            chunkBufferInputStream = this.inputStream;
        }
        return chunkBufferInputStream;
    }

    public Thread setThread(Thread th_) {
        Thread thread;
        synchronized (this) {
            this.thread = th_;
            thread = this.thread;
        }
        return thread;
    }
}
