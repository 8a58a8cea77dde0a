/*
 * Reads and writes a tagged binary format over buffered file streams. Each value is a 4-byte
 * big-endian tag followed by its payload; the high byte marks the type and the low 24 bits give
 * the payload length. So 16777217 is type 1 with 1 byte (boolean), 33554436 type 2 with 4 (int),
 * 50331656 type 3 with 8 (long), 67108868 type 4 with 4 (float), and 83886080 plus the byte count
 * a string. Each read method takes a tag the caller has already read, or 0 to read one now, and
 * checks it through checkType before reading the payload.
 */
package app.util2;

import android.nfc.FormatException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class TaggedStreams {
    /**
     * One 1024-byte array per thread, given to every openInput call on that thread that passes a
     * null buffer; streams opened that way on one thread get the same array.
     */
    private static ThreadLocal<byte[]> readBufferCache = new ThreadLocal<>();
    /**
     * Per-thread scratch array for readString; it starts at 1024 bytes and is replaced by a larger
     * one when a longer string arrives.
     */
    private static ThreadLocal<byte[]> stringBufferCache = new ThreadLocal<>();

    /**
     * Accepts null and swallows any IOException from close.
     */
    public static void closeQuietly(ChunkBufferInputStream bufferedInput) {
        if (bufferedInput != null) {
            try {
                bufferedInput.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(ChunkBufferOutputStream bufferedOutput) {
        if (bufferedOutput != null) {
            try {
                bufferedOutput.close();
            } catch (IOException e) {
            }
        }
    }

    // Reads the 4-byte tag unless one is passed in, and checks it against the expected type bits.
    private static final int checkType(ChunkBufferInputStream bufferedInput, int tag, int expectedType) throws FormatException, IOException {
        // 0 means no tag was supplied, so the next four bytes are read as the tag.
        if (tag == 0) {
            tag = readTag(bufferedInput);
        }
        // -1 is readTag's end-of-stream result.
        if (tag == -1) {
            throw new FormatException("type is -1");
        } else if ((tag & expectedType) == 0) {
            throw new FormatException("Expected type is " + expectedType + ". but, " + tag);
        } else {
            return tag;
        }
    }

    public static ChunkBufferInputStream openInput(File file, byte[] buffer) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // The file is opened before a buffer is chosen, so a missing file throws before the
        // per-thread cache is touched.
        if (buffer == null) {
            buffer = getReadBuffer();
        }
        return new ChunkBufferInputStream(fileInputStream, buffer);
    }

    public static ChunkBufferOutputStream openOutput(File file, byte[] buffer) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // A null buffer gets its own 1024-byte buffer, apart from the one openInput uses.
        if (buffer == null) {
            buffer = new byte[1024];
        }
        return new ChunkBufferOutputStream(fileOutputStream, buffer);
    }

    public static int readTag(ChunkBufferInputStream bufferedInput) throws IOException {
        int byte1 = bufferedInput.read();
        int byte2 = bufferedInput.read();
        int byte3 = bufferedInput.read();
        int byte4 = bufferedInput.read();
        // If any of the four reads hits end of stream the result is -1; otherwise the bytes
        // combine big-endian, so 01 00 00 01 gives 16777217. A tag of four 0xFF bytes also equals
        // -1 and is handled the same way.
        return (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) ? -1 : (byte4 & 255) | (((byte1 << 24) | (byte2 << 16)) | (byte3 << 8));
    }

    public static boolean readBoolean(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readBoolean(bufferedInput, 0);
    }

    public static boolean readBoolean(ChunkBufferInputStream bufferedInput, int tag) throws FormatException, IOException {
        checkType(bufferedInput, tag, 16777217);
        int value = bufferedInput.read();
        // A missing payload byte raises FormatException rather than reading as false.
        if (value == -1) {
            throw new FormatException(String.format(Locale.US, "getBoolean: value=%d", new Object[]{Integer.valueOf(value)}));
        }
        // Any nonzero byte reads as true, although writeBoolean writes only 0 or 1.
        return value != 0;
    }

    public static float readFloat(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readFloat(bufferedInput, 0);
    }

    public static float readFloat(ChunkBufferInputStream bufferedInput, int tag) throws FormatException, IOException {
        checkType(bufferedInput, tag, 67108868);
        int byte1 = bufferedInput.read();
        int byte2 = bufferedInput.read();
        int byte3 = bufferedInput.read();
        int byte4 = bufferedInput.read();
        if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
            throw new FormatException(String.format(Locale.US, "getFloat: value1=%d,value2=%d,value3=%d,value4=%d", new Object[]{Integer.valueOf(byte1), Integer.valueOf(byte2), Integer.valueOf(byte3), Integer.valueOf(byte4)}));
        }
        // Rebuilds the 32 bits written by writeFloat in big-endian order and reinterprets them as
        // a float.
        return Float.intBitsToFloat(((byte1 << 24) | (byte2 << 16) | (byte3 << 8)) | (byte4 & 255));
    }

    public static int readInt(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readInt(bufferedInput, 0);
    }

    public static int readInt(ChunkBufferInputStream bufferedInput, int tag) throws FormatException, IOException {
        checkType(bufferedInput, tag, 33554436);
        int byte1 = bufferedInput.read();
        int byte2 = bufferedInput.read();
        int byte3 = bufferedInput.read();
        int byte4 = bufferedInput.read();
        if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
            throw new FormatException(String.format(Locale.US, "getInt: value1=%d,value2=%d,value3=%d,value4=%d", new Object[]{Integer.valueOf(byte1), Integer.valueOf(byte2), Integer.valueOf(byte3), Integer.valueOf(byte4)}));
        }
        return (((byte1 << 24) | (byte2 << 16)) | (byte3 << 8)) | (byte4 & 255);
    }

    public static long readLong(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readLong(bufferedInput, 0);
    }

    public static long readLong(ChunkBufferInputStream bufferedInput, int tag) throws FormatException, IOException {
        checkType(bufferedInput, tag, 50331656);
        int byte1 = bufferedInput.read();
        int byte2 = bufferedInput.read();
        int byte3 = bufferedInput.read();
        int byte4 = bufferedInput.read();
        int byte5 = bufferedInput.read();
        int byte6 = bufferedInput.read();
        int byte7 = bufferedInput.read();
        int byte8 = bufferedInput.read();
        if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1 || byte5 == -1 || byte6 == -1 || byte7 == -1 || byte8 == -1) {
            throw new FormatException(String.format(Locale.US, "getLong: value1=%d,value2=%d,value3=%d,value4=%d,value5=%d,value6=%d,value7=%d,value8=%d", new Object[]{Integer.valueOf(byte1), Integer.valueOf(byte2), Integer.valueOf(byte3), Integer.valueOf(byte4), Integer.valueOf(byte5), Integer.valueOf(byte6), Integer.valueOf(byte7), Integer.valueOf(byte8)}));
        }
        // Each read returns 0 to 255, so the long casts cannot sign-extend; the eight bytes form
        // the big-endian value that writeLong writes as a high word and then a low word.
        return (((long) byte1) << 56) | (((long) byte2) << 48) | (((long) byte3) << 40) | (((long) byte4) << 32) | (((long) byte5) << 24) | (((long) byte6) << 16) | (((long) byte7) << 8) | ((long) byte8);
    }

    public static String readString(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readString(bufferedInput, 0);
    }

    public static String readString(ChunkBufferInputStream bufferedInput, int tag) throws FormatException, IOException {
        // The low 24 bits of the tag hold the byte length.
        int length = checkType(bufferedInput, tag, 83886080) & 16777215;
        // writeString writes length 0 for both null and empty input, so both come back as null.
        if (length == 0) {
            return null;
        }
        byte[] stringBuffer = getStringBuffer();
        // The cached array is reused when it is large enough; otherwise a new one of exactly
        // length bytes replaces it for this thread.
        if (stringBuffer.length < length) {
            stringBuffer = new byte[length];
            stringBufferCache.set(stringBuffer);
        }
        for (int i = 0; i < length; i++) {
            int value = bufferedInput.read();
            if (value == -1) {
                throw new FormatException(String.format(Locale.US, "getString: value%d=%d", new Object[]{Integer.valueOf(i), Integer.valueOf(value)}));
            }
            stringBuffer[i] = (byte) (value & 255);
        }
        // Decodes with the platform default charset, the same one String.getBytes uses in
        // writeString.
        return new String(stringBuffer, 0, length);
    }

    private static byte[] getReadBuffer() {
        byte[] cached = readBufferCache.get();
        if (cached != null) {
            return cached;
        }
        byte[] buffer = new byte[1024];
        readBufferCache.set(buffer);
        return buffer;
    }

    private static byte[] getStringBuffer() {
        byte[] cached = stringBufferCache.get();
        if (cached != null) {
            return cached;
        }
        byte[] buffer = new byte[1024];
        stringBufferCache.set(buffer);
        return buffer;
    }

    /**
     * Skips count whole values of any type. Every tag's low 24 bits give its payload length
     * (boolean 1, int 4, long 8, float 4, string its byte count), so no type-specific code is
     * needed.
     */
    public static void skip(ChunkBufferInputStream bufferedInput, int count) throws FormatException, IOException {
        for (int i = 0; i < count; i++) {
            int length = checkType(bufferedInput, 0, -16777216) & 16777215;
            for (int j = 0; j < length; j++) {
                // An end of stream partway through a value throws FormatException naming the value
                // index i and the byte index j.
                int value = bufferedInput.read();
                if (value == -1) {
                    throw new FormatException(String.format(Locale.US, "skip: value%d,%d=%d", new Object[]{Integer.valueOf(i), Integer.valueOf(j), Integer.valueOf(value)}));
                }
            }
        }
    }

    public static void writeBoolean(ChunkBufferOutputStream bufferedOutput, boolean value) throws IOException {
        writeRawInt(bufferedOutput, 16777217);
        bufferedOutput.write(value ? 1 : 0);
    }

    public static void writeFloat(ChunkBufferOutputStream bufferedOutput, float value) throws IOException {
        writeRawInt(bufferedOutput, 67108868);
        // floatToIntBits maps every NaN to a single bit pattern before the four bytes are written.
        writeRawInt(bufferedOutput, Float.floatToIntBits(value));
    }

    public static void writeInt(ChunkBufferOutputStream bufferedOutput, int value) throws IOException {
        writeRawInt(bufferedOutput, 33554436);
        writeRawInt(bufferedOutput, value);
    }

    public static void writeLong(ChunkBufferOutputStream bufferedOutput, long value) throws IOException {
        writeRawInt(bufferedOutput, 50331656);
        // High 32 bits first, then the low 32, each big-endian, matching readLong's byte order.
        writeRawInt(bufferedOutput, (int) (value >> 32));
        writeRawInt(bufferedOutput, (int) value);
    }

    private static void writeRawInt(ChunkBufferOutputStream bufferedOutput, int value) throws IOException {
        // Most significant byte first, the order readTag and the read methods expect.
        bufferedOutput.write((value >> 24) & 255);
        bufferedOutput.write((value >> 16) & 255);
        bufferedOutput.write((value >> 8) & 255);
        bufferedOutput.write(value & 255);
    }

    public static void writeString(ChunkBufferOutputStream bufferedOutput, String value) throws IOException {
        if (TextUtils.isEmpty(value)) {
            writeRawInt(bufferedOutput, 83886080);
            return;
        }
        byte[] bytes = value.getBytes();
        // The byte count is ORed into the tag's low 24 bits; "abc" encodes to 3 bytes and gives
        // the tag 83886083.
        writeRawInt(bufferedOutput, bytes.length | 83886080);
        for (byte b : bytes) {
            bufferedOutput.write(b);
        }
    }
}
