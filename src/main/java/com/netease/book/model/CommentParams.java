/*
 * Pairs a reply board id with a reply id in two public, mutable fields.
 */
package com.netease.book.model;

public class CommentParams {
	
	public String mReplyBoardId;
	public String mReplyId;
	
}
