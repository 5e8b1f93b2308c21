/*
 * Holds one comment: its author's name and picture link, text, creation time and source. It is
 * filled from a JSON object or a database row and written back as ContentValues under the same
 * keys.
 */
package com.netease.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.util.model.BaseColumnInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboComment extends BaseColumnInfo {

	public static final String RESULTS = "results";
	public static final String IMAGE_URL = "profile_image_url";
	public static final String USER_NAME = "name";
	public static final String USER = "user";
	public static final String TEXT = "text";
	public static final String TIME = "created_at";
	public static final String FROM = "source";

	private String imageUrl;
	private String userName;
	private String text;
	private String time;
	private String from;

	/**
	 * The text, created_at and source values come from the object itself, while name and
	 * profile_image_url come from its nested user object. getString and getJSONObject throw
	 * JSONException when a key is missing, so a partial object stops the read midway with the
	 * earlier fields already set. A null object leaves every field unchanged.
	 */
	@Override
	public void readFromJSONObject(JSONObject jobj) throws JSONException {
		if (jobj != null) {
			text = jobj.getString(TEXT);
			time = jobj.getString(TIME);
			from = jobj.getString(FROM);
			JSONObject user = jobj.getJSONObject(USER);
			if (user != null) {
				imageUrl = user.getString(IMAGE_URL);
				userName = user.getString(USER_NAME);
			}
		}
	}

	/**
	 * The JSON key names double as column names, so the stored row is flat: the user's name and
	 * picture link sit beside the comment fields.
	 */
	@Override
	public ContentValues generateContentValues() {
		ContentValues values = new ContentValues();
		values.put(IMAGE_URL, imageUrl);
		values.put(USER_NAME, userName);
		values.put(TEXT, text);
		values.put(TIME, time);
		values.put(FROM, from);
		return values;
	}

	/**
	 * Reads the flat columns written by generateContentValues and does not call the base class. It
	 * expects all five columns on the current row.
	 */
	@Override
	public void readFromCursor(Cursor cursor) {
		imageUrl = cursor.getString(cursor.getColumnIndex(IMAGE_URL));
		userName = cursor.getString(cursor.getColumnIndex(USER_NAME));
		text = cursor.getString(cursor.getColumnIndex(TEXT));
		time = cursor.getString(cursor.getColumnIndex(TIME));
		from = cursor.getString(cursor.getColumnIndex(FROM));
	}

	/**
	 * The accessor names differ from the field: getProfileImageUrl and setProfileImageUrl work on
	 * imageUrl.
	 */
	public String getProfileImageUrl() {
		return imageUrl;
	}

	public void setProfileImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

}
