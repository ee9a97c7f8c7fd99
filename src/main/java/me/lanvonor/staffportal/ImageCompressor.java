/*
 * Turns a photo, given as a file or a content Uri, into a JPEG in the cache's image_uploads
 * folder. Both compress overloads decode the whole image into a Bitmap and pass it to write along
 * with the source's byte count. write scales the image so its longest side is at most maxSide. It
 * then re-encodes at falling quality until the file fits targetBytes or the quality floor is
 * reached. It returns the file with its before and after sizes and final dimensions. newCameraFile
 * creates capture files in the same folder, and deleteQuietly removes files afterwards.
 */
package me.lanvonor.staffportal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares photos for upload: scales the longest side down and writes a JPEG no larger than the
 * target size, lowering the quality step by step.
 */
final class ImageCompressor {
    /** Quality is never lowered below this. */
    private static final int LOWEST_QUALITY = 40;

    /**
     * width and height are the dimensions written. outputBytes is the size after the last attempt,
     * which can exceed targetBytes when the floor was reached.
     */
    static final class Result {
        final File file;
        final long sourceBytes;
        final long outputBytes;
        final int width;
        final int height;

        Result(File file, long sourceBytes, long outputBytes, int width, int height) {
            this.file = file; this.sourceBytes = sourceBytes; this.outputBytes = outputBytes;
            this.width = width; this.height = height;
        }
    }

    /** A new empty file for a camera capture, in the cache folder the FileProvider shares. */
    static File newCameraFile(Context context, String prefix) throws IOException {
        // createTempFile inserts a unique part between prefix and suffix, so repeated captures
        // never overwrite each other.
        return File.createTempFile(prefix + "_capture_", ".jpg", folder(context));
    }

    static Result compress(Context context, File source, String prefix, int maxSide, int quality, long targetBytes)
            throws IOException {
        // decodeFile returns null for a file it cannot decode, which write turns into an
        // IOException.
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        return write(context, bitmap, source.length(), prefix, maxSide, quality, targetBytes);
    }

    static Result compress(Context context, Uri source, String prefix, int maxSide, int quality, long targetBytes)
            throws IOException {
        byte[] bytes;
        // The whole stream is buffered, so sourceBytes is the number of bytes actually read.
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException("The selected image could not be read.");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) out.write(buffer, 0, length);
            bytes = out.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return write(context, bitmap, bytes.length, prefix, maxSide, quality, targetBytes);
    }

    static void deleteQuietly(File file) {
        // Null or missing files are ignored. When deletion fails, the file is scheduled for
        // deletion when the process exits.
        if (file != null && file.exists() && !file.delete()) file.deleteOnExit();
    }

    private static Result write(Context context, Bitmap bitmap, long sourceBytes, String prefix, int maxSide,
            int quality, long targetBytes) throws IOException {
        if (bitmap == null) throw new IOException("The photo could not be decoded.");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // A 4000x3000 photo with maxSide 1600 gets scale 0.4 and becomes 1600x1200. The max(1,
        // ...) keeps a very thin side above zero, as with 5000x1 at maxSide 1000, where round(0.2)
        // is 0.
        if (longest > maxSide) {
            float scale = maxSide / (float) longest;
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap may return the same object, so the original is recycled only when
            // a new bitmap was made.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        // Each call creates a new file, and the caller owns deleting it.
        File output = File.createTempFile(prefix + "_", ".jpg", folder(context));
        int current = quality;
        // Each pass rewrites the same file. Starting at 85, attempts go 85, 77, 69, 61, 53, 45, 40
        // and stop at 40 at the latest. A starting quality at or below 40 gets one attempt only.
        while (true) {
            try (OutputStream stream = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, current, stream);
            }
            if (output.length() <= targetBytes || current <= LOWEST_QUALITY) break;
            current = Math.max(LOWEST_QUALITY, current - 8);
        }
        // The bitmap is recycled only after the final write, so it must not be used afterwards.
        bitmap.recycle();
        return new Result(output, sourceBytes, output.length(), width, height);
    }

    private static File folder(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "image_uploads");
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Storage unavailable");
        return folder;
    }

    private ImageCompressor() {}
}
