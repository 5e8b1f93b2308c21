package com.netease.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers.
 */
public class PicUtils {

    /**
     * The whole file at path as bytes.
     */
    public static byte[] readFileImage(String path) throws IOException {
        // Throws FileNotFoundException for a missing path; once the stream is open, it is closed
        // on every path.
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of file, so a 0-byte file yields an empty array.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the stream; null for a null stream or undecodable data.
     */
    public static Bitmap readBitmap(InputStream is) {
        if (is == null) {
            return null;
        }
        // The stream is neither closed nor reset here; the caller keeps it.
        return BitmapFactory.decodeStream(is);
    }

    /**
     * The bitmap scaled to width x height; null stays null.
     */
    public static Bitmap reSizeImage(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Filtering is on, for smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The size string image requests carry, "WxH".
     */
    public static String composeSize(int width, int height) {
        // e.g. 120 and 160 give "120x160".
        return width + "x" + height;
    }
}
