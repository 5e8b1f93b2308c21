/*
 * Bundles two reply ids with six public int fields, all of which are zero until set.
 */
package com.netease.book.model;

public class GetCommentContentInfo {
	public String mReplyBoardId;
	public String mReplyId;
	
	public int mCommonStart;
	public int mLatestEnd;
	public int mHostEnd;
	public int mHideCondition;
	public int mHideStart;
	public int mHideEnd;
}
