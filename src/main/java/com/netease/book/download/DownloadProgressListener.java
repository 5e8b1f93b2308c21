package com.netease.book.download;

public interface DownloadProgressListener {
	public void onDownloadSize(long size,long all);
    public void onExitListener(long all);
    public void onErrorListener(String error);
}
