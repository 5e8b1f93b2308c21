/*
 * Holds one ranked book parsed from JSON, with author, image, pid, bid, tag and name strings. It
 * also has a RankUrlInfo that builds a rank page address from a type, a start and a length.
 * Parsing fills only the book fields, and the URL parts come through RankUrlInfo's setters.
 */
package com.netease.book.model;

import com.netease.util.model.BaseColumnInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BookRank extends BaseColumnInfo {
	public static final String PARAM_AUTHOR = "author";
	public static final String PARAM_IMG = "img";
	public static final String PARAM_PID = "pid";
	public static final String PARAM_BID = "bid";
	public static final String PARAM_TAG = "tag";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_TYPE = "type";

	/**
	 * An inner instance, so each rank entry carries its own URL parameters. They are all null
	 * until set.
	 */
	public RankUrlInfo mRankUrlInfo = new RankUrlInfo();

	private String mAuthor;
	private String mType;
	private String mImgUrl;
	private String mPid;
	private String mBid;
	private String mTag;
	private String mName;

	/**
	 * Runs the base parse, then copies each key that is present into its field. mType is never
	 * read from the object, and absent keys leave fields as they were.
	 */
	@Override
	public void readFromJSONObject(JSONObject object) throws JSONException {
		super.readFromJSONObject(object);
		if (object != null) {
			if(object.has(PARAM_AUTHOR)){
				this.mAuthor = object.getString(PARAM_AUTHOR);
			}
			if(object.has(PARAM_BID)){
				this.mBid = object.getString(PARAM_BID);
			}
			if(object.has(PARAM_IMG)){
				this.mImgUrl = object.getString(PARAM_IMG);
			}
			if(object.has(PARAM_NAME)){
				this.mName = object.getString(PARAM_NAME);
			}
			if(object.has(PARAM_PID)){
				this.mPid = object.getString(PARAM_PID);
			}
			if(object.has(PARAM_TAG)){
				this.mTag = object.getString(PARAM_TAG);
			}
		}
	}

	public String getmAuthor() {
		return mAuthor;
	}

	public void setmAuthor(String mAuthor) {
		this.mAuthor = mAuthor;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmImgUrl() {
		return mImgUrl;
	}

	public void setmImgUrl(String mImgUrl) {
		this.mImgUrl = mImgUrl;
	}

	public String getmPid() {
		return mPid;
	}

	public void setmPid(String mPid) {
		this.mPid = mPid;
	}

	public String getmBid() {
		return mBid;
	}

	public void setmBid(String mBid) {
		this.mBid = mBid;
	}

	public String getmTag() {
		return mTag;
	}

	public void setmTag(String mTag) {
		this.mTag = mTag;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	/**
	 * Keeps the type, start and length as strings that are used exactly as given in the URL.
	 */
	public class RankUrlInfo {
		private String mType;
		private String mStart;
		private String mLength;

		public String getmType() {
			return mType;
		}

		public void setmType(String mType) {
			this.mType = mType;
		}

		public String getmStart() {
			return mStart;
		}

		public void setmStart(String mStart) {
			this.mStart = mStart;
		}

		public String getmLength() {
			return mLength;
		}

		public void setmLength(String mLength) {
			this.mLength = mLength;
		}

		/**
		 * For example, type "1", start "0" and length "10" give ".../rank/1/0-10.html". A part
		 * that is never set appears as "null".
		 */
		public String getRankUrl() {
			return String.format("http://mobile.books.example/book/rank/%s/%s-%s.html", mType, mStart, mLength);
		}
	}

}
