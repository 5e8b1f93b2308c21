/*
 * Holds one book entry in a category listing, parsed from JSON, with author, image, pid, bid, tag
 * and name strings. It also has a CategoryDetailUrl that builds a listing page address from a
 * type, a start and a length. Callers parse with readFromJSONObject, fill the URL part through its
 * setters, and call getUrl.
 */
package com.netease.book.model;

import com.netease.util.model.BaseColumnInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCategoryList extends BaseColumnInfo {
	public static final String PARAM_AUTHOR = "author";
	public static final String PARAM_IMG = "img";
	public static final String PARAM_PID = "pid";
	public static final String PARAM_BID = "bid";
	public static final String PARAM_TAG = "tag";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_TYPE = "type";

	/**
	 * Created with each entry and tied to it, because CategoryDetailUrl is an inner class. Its
	 * three strings stay null until they are set.
	 */
	public CategoryDetailUrl categoryDetailUrl = new CategoryDetailUrl();
	
	private String mAuthor;
	private String mType;
	private String mImgUrl;
	private String mPid;
	private String mBid;
	private String mTag;
	private String mName;
	
	/**
	 * Calls the base parse, then copies each key that is present. mType is not read here even
	 * though PARAM_TYPE exists, so it changes only through setmType. Absent keys keep the old
	 * values, and a null object sets nothing.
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
	 * Stores the three path parts as strings, so callers format any numbers themselves before
	 * setting them.
	 */
	public class CategoryDetailUrl {
		private String type;
		private String start;
		private String length;

		/**
		 * Fills the pattern in order: type, then start, then length. For example, type "3", start
		 * "0" and length "20" give ".../list/3/0-20.html". Any part left unset is formatted as
		 * "null".
		 */
		public String getUrl() {
			return String.format("http://mobile.books.example/book/category/list/%s/%s-%s.html", type, start, length);
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getStart() {
			return start;
		}

		public void setStart(String start) {
			this.start = start;
		}

		public String getLength() {
			return length;
		}

		public void setLength(String length) {
			this.length = length;
		}
	}

}
