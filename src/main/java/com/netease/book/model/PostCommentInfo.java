/*
 * Carries the fields of a posted comment reply. The constants are the key names these values go
 * under, for example the thread id under "threadid" and the board under "board".
 */
package com.netease.book.model;

public class PostCommentInfo {

	public static final String USERID_TAG = "userid";
	public static final String REPLY_ID = "threadid";
	public static final String REPLY_BOARDID = "board";
	public static final String NICKNAME_TAG = "nickname";
	public static final String HIDDENAME_TAG = "hidename";
	public static final String IP_TAG = "ip";
	public static final String QUOTE_TAG = "quote";
	public static final String BODY_TAG = "body";

	public String mUserid;
	public String mThreadid;
	public String mBoard;
	public String mNickname;
	public String mIp;
	public String mQuote;
	public String mHidename;
	public String mBody;
	/**
	 * This flag has no key constant of its own.
	 */
	public boolean mReplyWithQuote;

}
