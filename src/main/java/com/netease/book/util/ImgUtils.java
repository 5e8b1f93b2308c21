package com.netease.book.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImgUtils {

    /**
     * The bare names transparent.png and simple_default_cover.png are read from the assets;
     * anything else is a file path. A file that cannot be opened gives the default cover, and
     * null is returned only when the assets cannot be read.
     */
    public static InputStream getInputStream(Resources res, String path) {
        try {
            // Checked before the file test, so this name is never looked up as a file.
            if (Constant.FILE_DIR_BOOK_IMG_NULL.equals(path)) {
                return res.getAssets().open(Constant.FILE_DIR_BOOK_IMG_NULL);
            }
            // A null path, a missing file or a directory all fall through to the default cover.
            if (path != null && new File(path).isFile()) {
                return new FileInputStream(path);
            }
            return res.getAssets().open(Constant.FILE_DIR_BOOK_IMG_DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must handle null here.
            return null;
        }
    }

    /**
     * The image at path decoded at 1/sample of its size; null when it cannot be decoded.
     */
    public static Bitmap getBitmap(String path, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, 2 gives half the width and height, a quarter of the pixels; the decoder
        // rounds other values down to a power of two.
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
