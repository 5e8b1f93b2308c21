package com.netease.util;

import com.netease.book.util.Constant;

import java.io.File;

/**
 * File-system helpers.
 */
public class FileUtils {

    /**
     * Deletes the file or the folder at path with everything in it. Returns false when something
     * could not be deleted or nothing was there.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // A child that fails to delete is not reported here, but it leaves the folder
                    // non-empty, so the folder's own delete below returns false.
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * The folder downloaded application packages go to, created if missing; ends with "/".
     */
    public static String getAppDownloadPath() {
        String path = Constant.FILE_SDCARD_BASE + "download/";
        // The mkdirs result is ignored, so the path comes back even when the folder could not be
        // made.
        new File(path).mkdirs();
        return path;
    }
}
