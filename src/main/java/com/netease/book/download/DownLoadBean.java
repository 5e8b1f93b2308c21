/*
 * Holds a download's total size, the bytes done so far, a title and an id, which are set and read
 * only through the accessors, with no checks.
 */
package com.netease.book.download;

/**
 * One progress report of a download, for the notification.
 */
public class DownLoadBean {
    private long sumsize;
    /**
     * Nothing ties this value to sumsize, and sumsize is 0 until it is set, so a percentage needs
     * a guard against dividing by zero.
     */
    private long downloadsize;
    private String title;
    private int autoid;

    public long getSumsize() {
        return sumsize;
    }

    public void setSumsize(long sumsize) {
        this.sumsize = sumsize;
    }

    public long getDownloadsize() {
        return downloadsize;
    }

    public void setDownloadsize(long downloadsize) {
        this.downloadsize = downloadsize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAutoid() {
        return autoid;
    }

    public void setAutoid(int autoid) {
        this.autoid = autoid;
    }
}
