/*
 * Plain holder for a feedback post's email address, title and message text.
 */
package com.netease.book.model;

public class NeteasePostFeedBackInfo {
	
	public String mEmail;
	public String mTitle;
	public String mMessage;

}
