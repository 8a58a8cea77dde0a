package app.util2;

import android.nfc.FormatException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads and writes typed values, each a 4-byte big-endian tag then its payload. The tag's high
 * byte is the type and its low 24 bits are the payload length: writeInt writes 33554436
 * (0x02000004), so 4 bytes follow.
 */
public class TaggedStreams {
    /**
     * Per-thread buffers, so threads never share one; each thread reuses its own across calls.
     */
    private static ThreadLocal<byte[]> readBufferCache = new ThreadLocal<>();
    private static ThreadLocal<byte[]> stringBufferCache = new ThreadLocal<>();

    /**
     * Accepts null and swallows the IOException from close.
     */
    public static void closeQuietly(ChunkBufferInputStream bufferedInput) {
        if (bufferedInput != null) {
            try {
                bufferedInput.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Accepts null and swallows the IOException from close.
     */
    public static void closeQuietly(ChunkBufferOutputStream bufferedOutput) {
        if (bufferedOutput != null) {
            try {
                bufferedOutput.close();
            } catch (IOException e) {
            }
        }
    }

    // Reads the 4-byte tag unless one is passed in, and checks it against the expected type bits.
    private static final int checkType(ChunkBufferInputStream bufferedInput, int i, int i2) throws FormatException, IOException {
        // A tag of 0 means none was given, so it is read from the stream here.
        if (i == 0) {
            i = readTag(bufferedInput);
        }
        if (i == -1) {
            throw new FormatException("type is -1");
        } else if ((i & i2) == 0) {
            throw new FormatException("Expected type is " + i2 + ". but, " + i);
        } else {
            return i;
        }
    }

    public static ChunkBufferInputStream openInput(File file, byte[] bArr) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // A null buffer falls back to the calling thread's cached 1024-byte buffer.
        if (bArr == null) {
            bArr = getReadBuffer();
        }
        return new ChunkBufferInputStream(fileInputStream, bArr);
    }

    public static ChunkBufferOutputStream openOutput(File file, byte[] bArr) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // A null buffer gets its own 1024-byte buffer, apart from the one openInput uses.
        if (bArr == null) {
            bArr = new byte[1024];
        }
        return new ChunkBufferOutputStream(fileOutputStream, bArr);
    }

    /**
     * Returns -1 if the stream ends inside the 4 bytes. Example: bytes 02 00 00 04 give
     * 0x02000004.
     */
    public static int readTag(ChunkBufferInputStream bufferedInput) throws IOException {
        int read = bufferedInput.read();
        int read2 = bufferedInput.read();
        int read3 = bufferedInput.read();
        int read4 = bufferedInput.read();
        return (read == -1 || read2 == -1 || read3 == -1 || read4 == -1) ? -1 : (read4 & 255) | (((read << 24) | (read2 << 16)) | (read3 << 8));
    }

    public static boolean readBoolean(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readBoolean(bufferedInput, 0);
    }

    /**
     * Pass a tag already read from the stream to skip reading it again; pass 0 to read it here.
     */
    public static boolean readBoolean(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        checkType(bufferedInput, i, 16777217);
        int read = bufferedInput.read();
        if (read == -1) {
            throw new FormatException(String.format(Locale.US, "getBoolean: value=%d", new Object[]{Integer.valueOf(read)}));
        }
        // Any non-zero byte reads back as true.
        return read != 0;
    }

    public static float readFloat(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readFloat(bufferedInput, 0);
    }

    public static float readFloat(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        checkType(bufferedInput, i, 67108868);
        int read = bufferedInput.read();
        int read2 = bufferedInput.read();
        int read3 = bufferedInput.read();
        int read4 = bufferedInput.read();
        if (read == -1 || read2 == -1 || read3 == -1 || read4 == -1) {
            throw new FormatException(String.format(Locale.US, "getFloat: value1=%d,value2=%d,value3=%d,value4=%d", new Object[]{Integer.valueOf(read), Integer.valueOf(read2), Integer.valueOf(read3), Integer.valueOf(read4)}));
        }
        // Same byte order as writeRawInt, so floatToIntBits round-trips exactly.
        return Float.intBitsToFloat(((read << 24) | (read2 << 16) | (read3 << 8)) | (read4 & 255));
    }

    public static int readInt(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readInt(bufferedInput, 0);
    }

    public static int readInt(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        checkType(bufferedInput, i, 33554436);
        int read = bufferedInput.read();
        int read2 = bufferedInput.read();
        int read3 = bufferedInput.read();
        int read4 = bufferedInput.read();
        if (read == -1 || read2 == -1 || read3 == -1 || read4 == -1) {
            throw new FormatException(String.format(Locale.US, "getInt: value1=%d,value2=%d,value3=%d,value4=%d", new Object[]{Integer.valueOf(read), Integer.valueOf(read2), Integer.valueOf(read3), Integer.valueOf(read4)}));
        }
        return (((read << 24) | (read2 << 16)) | (read3 << 8)) | (read4 & 255);
    }

    public static long readLong(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readLong(bufferedInput, 0);
    }

    public static long readLong(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        checkType(bufferedInput, i, 50331656);
        int read = bufferedInput.read();
        int read2 = bufferedInput.read();
        int read3 = bufferedInput.read();
        int read4 = bufferedInput.read();
        int read5 = bufferedInput.read();
        int read6 = bufferedInput.read();
        int read7 = bufferedInput.read();
        int read8 = bufferedInput.read();
        if (read == -1 || read2 == -1 || read3 == -1 || read4 == -1 || read5 == -1 || read6 == -1 || read7 == -1 || read8 == -1) {
            throw new FormatException(String.format(Locale.US, "getLong: value1=%d,value2=%d,value3=%d,value4=%d,value5=%d,value6=%d,value7=%d,value8=%d", new Object[]{Integer.valueOf(read), Integer.valueOf(read2), Integer.valueOf(read3), Integer.valueOf(read4), Integer.valueOf(read5), Integer.valueOf(read6), Integer.valueOf(read7), Integer.valueOf(read8)}));
        }
        // Each byte is 0 to 255, so widening to long adds no sign bits before shifting.
        return (((long) read) << 56) | (((long) read2) << 48) | (((long) read3) << 40) | (((long) read4) << 32) | (((long) read5) << 24) | (((long) read6) << 16) | (((long) read7) << 8) | ((long) read8);
    }

    public static String readString(ChunkBufferInputStream bufferedInput) throws FormatException, IOException {
        return readString(bufferedInput, 0);
    }

    public static String readString(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        // The low 24 bits of the tag hold the byte length.
        int checkType = checkType(bufferedInput, i, 83886080) & 16777215;
        // Null and empty strings are both written with length 0, so both read back as null.
        if (checkType == 0) {
            return null;
        }
        byte[] stringBuffer = getStringBuffer();
        // The cached buffer only grows, and stays at the largest length this thread has read.
        if (stringBuffer.length < checkType) {
            stringBuffer = new byte[checkType];
            stringBufferCache.set(stringBuffer);
        }
        for (i = 0; i < checkType; i++) {
            int read = bufferedInput.read();
            if (read == -1) {
                throw new FormatException(String.format(Locale.US, "getString: value%d=%d", new Object[]{Integer.valueOf(i), Integer.valueOf(read)}));
            }
            stringBuffer[i] = (byte) (read & 255);
        }
        // Decodes with the platform default charset, the same one writeString encodes with.
        return new String(stringBuffer, 0, checkType);
    }

    private static byte[] getReadBuffer() {
        byte[] bArr = (byte[]) readBufferCache.get();
        if (bArr != null) {
            return bArr;
        }
        ThreadLocal threadLocal = readBufferCache;
        byte[] bArr2 = new byte[1024];
        threadLocal.set(bArr2);
        return bArr2;
    }

    private static byte[] getStringBuffer() {
        byte[] bArr = (byte[]) stringBufferCache.get();
        if (bArr != null) {
            return bArr;
        }
        ThreadLocal threadLocal = stringBufferCache;
        byte[] bArr2 = new byte[1024];
        threadLocal.set(bArr2);
        return bArr2;
    }

    /**
     * Skips i whole values of any type. Every tag's low 24 bits give its payload length (boolean
     * 1, int 4, long 8, float 4, string its byte count), so no type-specific code is needed.
     */
    public static void skip(ChunkBufferInputStream bufferedInput, int i) throws FormatException, IOException {
        for (int i2 = 0; i2 < i; i2++) {
            // The mask accepts any tag with a non-zero high byte.
            int checkType = checkType(bufferedInput, 0, -16777216) & 16777215;
            for (int i3 = 0; i3 < checkType; i3++) {
                int read = bufferedInput.read();
                if (read == -1) {
                    throw new FormatException(String.format(Locale.US, "skip: value%d,%d=%d", new Object[]{Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(read)}));
                }
            }
        }
    }

    public static void writeBoolean(ChunkBufferOutputStream bufferedOutput, boolean z) throws IOException {
        writeRawInt(bufferedOutput, 16777217);
        bufferedOutput.write(z ? 1 : 0);
    }

    public static void writeFloat(ChunkBufferOutputStream bufferedOutput, float f) throws IOException {
        writeRawInt(bufferedOutput, 67108868);
        writeRawInt(bufferedOutput, Float.floatToIntBits(f));
    }

    public static void writeInt(ChunkBufferOutputStream bufferedOutput, int i) throws IOException {
        writeRawInt(bufferedOutput, 33554436);
        writeRawInt(bufferedOutput, i);
    }

    public static void writeLong(ChunkBufferOutputStream bufferedOutput, long j) throws IOException {
        writeRawInt(bufferedOutput, 50331656);
        // High 32 bits first, then low, matching the order readLong reassembles.
        writeRawInt(bufferedOutput, (int) (j >> 32));
        writeRawInt(bufferedOutput, (int) j);
    }

    /**
     * Big-endian: 0x02000004 is written as 02 00 00 04.
     */
    private static void writeRawInt(ChunkBufferOutputStream bufferedOutput, int i) throws IOException {
        bufferedOutput.write((i >> 24) & 255);
        bufferedOutput.write((i >> 16) & 255);
        bufferedOutput.write((i >> 8) & 255);
        bufferedOutput.write(i & 255);
    }

    public static void writeString(ChunkBufferOutputStream bufferedOutput, String str) throws IOException {
        if (TextUtils.isEmpty(str)) {
            writeRawInt(bufferedOutput, 83886080);
            return;
        }
        byte[] bytes = str.getBytes();
        // The byte length must stay below 16777216 (24 bits), or it would spill into the type
        // byte.
        writeRawInt(bufferedOutput, bytes.length | 83886080);
        for (byte write : bytes) {
            bufferedOutput.write(write);
        }
    }
}
