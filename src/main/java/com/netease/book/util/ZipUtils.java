/*
 * Unpacks a zip archive into a folder, writing each file entry through one shared buffer. Every
 * entry's path is resolved and checked against the canonical output folder before anything is
 * written, and a bad entry stops the whole extraction with an IOException.
 */
package com.netease.book.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry of the zip at zipFile under outDir, keeping the entries' folders and
     * creating the folders needed. An entry whose name leads out of outDir is refused.
     */
    public static void UnZipFolder(String zipFile, String outDir) throws Exception {
        File out = new File(outDir);
        out.mkdirs();
        // The trailing separator makes a sibling such as "out2" fail the prefix test for "out".
        String outPath = out.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(out, entry.getName());
                // Canonical paths resolve ".." and links, so a name like "../x" lands outside and
                // is rejected.
                if (!file.getCanonicalPath().startsWith(outPath)) {
                    throw new IOException("bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives may hold no directory entries, so a file's parent folders are created
                // here.
                file.getParentFile().mkdirs();
                FileOutputStream os = new FileOutputStream(file);
                try {
                    int len;
                    // read on a ZipInputStream returns -1 at the end of the current entry, not at
                    // the end of the archive.
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
