/*
 * Callback interface reporting a size with its total, a size on exit, and errors.
 */
package com.netease.book.download;

public interface DownloadProgressListener {
	public void onDownloadSize(long size,long totalSize);
    public void onExitListener(long downloadSize);
    public void onErrorListener(String error);
}
