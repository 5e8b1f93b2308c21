/*
 * Holds one book of an online search result. readFromJSONObject fills it from a JSON object, and
 * plain getters read the fields back. Each value is kept as text, and a key that was never present
 * gives a null getter.
 */
package com.netease.book.model;

import com.netease.util.model.BaseColumnInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One book of an online search result page; fields keep their old values when keys are missing.
 */
public class SearchResultItem extends BaseColumnInfo {
	public static final String PARAM_NAME = "name";
	public static final String PARAM_SPHOTO = "sphoto";
	public static final String PARAM_AUTHOR = "author";
	public static final String PARAM_KEYNAME = "keyname";
	public static final String PARAM_POSTTIME = "posttime";
	public static final String PARAM_PAGEVIEW = "pageview";
	public static final String PARAM_PRODUCTID = "productid";
	public static final String PARAM_SHORTNAME = "shortname";

	private String mName;
	private String mSPhoto;
	private String mAuthor;
	private String mKeyName;
	private String mPostTime;
	private String mPageView;
	private String mProductId;
	private String mShortName;

	@Override
	public void readFromJSONObject(JSONObject object) throws JSONException {
		// The base class reads its part first, even for a null object; a null object then changes
		// none of the fields below.
		super.readFromJSONObject(object);
		if (object != null) {
			// Every key, including post time and page views, is read with getString, so all values
			// stay text.
			if (object.has(PARAM_NAME)) {
				mName = object.getString(PARAM_NAME);
			}
			if (object.has(PARAM_SPHOTO)) {
				mSPhoto = object.getString(PARAM_SPHOTO);
			}
			if (object.has(PARAM_AUTHOR)) {
				mAuthor = object.getString(PARAM_AUTHOR);
			}
			if (object.has(PARAM_KEYNAME)) {
				mKeyName = object.getString(PARAM_KEYNAME);
			}
			if (object.has(PARAM_POSTTIME)) {
				mPostTime = object.getString(PARAM_POSTTIME);
			}
			if (object.has(PARAM_PAGEVIEW)) {
				mPageView = object.getString(PARAM_PAGEVIEW);
			}
			if (object.has(PARAM_PRODUCTID)) {
				mProductId = object.getString(PARAM_PRODUCTID);
			}
			if (object.has(PARAM_SHORTNAME)) {
				mShortName = object.getString(PARAM_SHORTNAME);
			}
		}
	}

	public String getName() {
		return mName;
	}

	public String getsPhoto() {
		return mSPhoto;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getKeyName() {
		return mKeyName;
	}

	/**
	 * The text as the service sent it; nothing here parses it as a date.
	 */
	public String getPostTime() {
		return mPostTime;
	}

	/**
	 * Also text, not a number, so a caller that needs arithmetic must parse it.
	 */
	public String getPageView() {
		return mPageView;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getShortName() {
		return mShortName;
	}
}
