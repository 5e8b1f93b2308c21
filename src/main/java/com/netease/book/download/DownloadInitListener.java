/*
 * Callback interface with a no-argument hook and an error hook receiving a message.
 */
package com.netease.book.download;

public interface DownloadInitListener {
	public void onExecute();
	public void onErrorListener(String msg);
}
