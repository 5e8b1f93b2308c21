/*
 * Declares the app's read and write permission name strings as constants.
 */
package com.netease.book;

public final class Manifest {
    public static final class permission {
        public static final String READ = "com.netease.book.permission.READ";

        public static final String WRITE = "com.netease.book.permission.WRITE";

    }
}
