/*
 * Copies streams to content URIs or files through ChunkBufferOutputStream, and decodes images into
 * Bitmaps. Methods that use appContext need setContext to have been called first. copyToFile
 * writes to a temporary file and moves it into place only after an optional length check.
 * decodeSampled reads the image size first, then decodes with a sample size based on the larger
 * screen dimension. downloadAndDecode runs the two in sequence.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFiles {
    private static Context appContext;

    /**
     * Copies byte by byte, with buf as the write buffer. expected is not checked here. The finally
     * closes the output, which flushes it; inp is left open.
     */
    public static void copyToUri(InputStream inp, byte[] buf, Uri uri, long expected) throws IOException {
        ChunkBufferOutputStream outp = null;
        try {
            outp = new ChunkBufferOutputStream(appContext.getContentResolver().openOutputStream(uri), buf);
            while (true) {
                int c = inp.read();
                if (c == -1) {
                    break;
                }
                outp.write(c);
            }
        } finally {
            if (outp != null) {
                outp.close();
            }
        }
    }

    /**
     * Writes into tempFile and then renames it to destFile, so destFile appears only when
     * complete. An expected value of -1 skips the length check. On failure, tempFile is deleted
     * and an IOException is thrown.
     */
    public static void copyToFile(InputStream inp, byte[] buf, File tempFile, File destFile, long expected) throws IOException {
        // Both parent directories are created if needed; the mkdirs results are not checked.
        destFile.getParentFile().mkdirs();
        tempFile.getParentFile().mkdirs();
        // Starts from an empty tempFile.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        ChunkBufferOutputStream outp = null;
        try {
            outp = new ChunkBufferOutputStream(new FileOutputStream(tempFile), buf);
            while (true) {
                int c = inp.read();
                if (c == -1) {
                    break;
                }
                outp.write(c);
            }
        } catch (IOException e) {
            // A read or write failure deletes the partial temp file and rethrows. The finally
            // still closes the output.
            tempFile.delete();
            throw e;
        } finally {
            if (outp != null) {
                outp.close();
            }
        }

        // keep the file only if its length matches and it could be moved into place
        if ((expected == -1 || tempFile.length() == expected) && tempFile.renameTo(destFile)) {
            return;
        }

        tempFile.delete();
        throw new IOException();
    }

    public static Bitmap decodeSampled(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and does not allocate pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

        int w = appContext.getResources().getDisplayMetrics().widthPixels;
        int h = appContext.getResources().getDisplayMetrics().heightPixels;
        int s = Math.max(w, h);

        w = opts.outWidth;
        h = opts.outHeight;
        int max = w > h ? w : h;
        // Example: on a 1080x1920 screen s is 1920, and a 4000x3000 image gives 4000/1920 = 2.
        // Images no larger than the screen give 0, which is raised to 1, so they decode at full
        // size.
        int inSampleSize = max / s;

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = Math.max(1, inSampleSize);
        // RGB_565 stores two bytes per pixel and no alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bm != null) {
            return bm;
        }
        // A null decode result, as for an unreadable or undecodable file, is reported as
        // OutOfMemoryError. decodeStream does the same.
        throw new OutOfMemoryError();
    }

    public static Bitmap decodeStream(InputStream stream) {
        Bitmap bm = BitmapFactory.decodeStream(stream);
        if (bm != null) {
            return bm;
        }
        throw new OutOfMemoryError();
    }

    public static Bitmap downloadAndDecode(InputStream in, byte[] buffer, File tempFile, File destFile, long expected) throws IOException {
        copyToFile(in, buffer, tempFile, destFile, expected);
        // Decodes destFile, which copyToFile has already renamed into place.
        return decodeSampled(destFile);
    }

    public static void setContext(Context context) {
        appContext = context;
    }
}
