/*
 * Maps a stored user login, meaning account name, password and logged-in flag, to and from a
 * database row.
 */
package com.netease.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.util.model.BaseColumnInfo;

public class UserAccount extends BaseColumnInfo {

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TYPE = "type";
	public static final String PRODUCT = "product";
	public static final String ISLOGIN = "islogin";

	public String mAccount;
	public String mPassword;

	/**
	 * Default product and type values. Neither is written by generateContentValues nor read by
	 * readFromCursor, so they keep these values unless set directly.
	 */
	public String mProduct = "t";
	public String mType = "1";
	public int mIsLogin = 0;

	/**
	 * Each column is read only if present, since getColumnIndex gives -1 when it is absent. A
	 * cursor holding only some columns leaves the other fields unchanged.
	 */
	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		int tColumnIndex = cursor.getColumnIndex(USERNAME);
		if (tColumnIndex != -1)
			mAccount = cursor.getString(tColumnIndex);
		tColumnIndex = cursor.getColumnIndex(PASSWORD);
		if (tColumnIndex != -1)
			mPassword = cursor.getString(tColumnIndex);
		tColumnIndex = cursor.getColumnIndex(ISLOGIN);
		if (tColumnIndex != -1)
			mIsLogin = cursor.getInt(tColumnIndex);
	}

	/**
	 * Builds a new ContentValues instead of extending the base class's, holding only the three
	 * stored columns.
	 */
	@Override
	public ContentValues generateContentValues() {
		ContentValues values = new ContentValues();
		values.put(USERNAME, mAccount);
		values.put(PASSWORD, mPassword);
		values.put(ISLOGIN, mIsLogin);
		return values;
	}
}
