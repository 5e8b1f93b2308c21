/*
 * Holds one bookmark row: the book id, progress, read date, content, mark start, type, icon and
 * bookmark id. generateContentValues turns these into the column-keyed values used to write the
 * row. The fields are public and also have getters and setters, so either path changes the same
 * state. Equality depends only on the bookmark id.
 */
package com.netease.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.util.model.BaseColumnInfo;

public class BookMark extends BaseColumnInfo {
	public String bookId;
	public String bookProgress;
	public String readDate;
	public String content;
	public int markBegin;
	public int type;
	public int icon;
	public String bookMarkId;

	public static final String BOOKMARK_ID = "bookmark_id";
	public static final String BOOK_ID = "book_id";
	public static final String BOOK_PROGRESS = "book_progress";
	public static final String READ_DATE = "read_date";
	public static final String CONTENT = "content";
	public static final String MARK_BEGIN = "mark_begin";
	public static final String TYPE = "type";
	public static final String ICON = "icon";

	/**
	 * Adds nothing to the base cursor read, so only what the base class reads gets set.
	 */
	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
	}

	/**
	 * Puts all eight fields under their column constants, including null strings and zero ints.
	 * Every write therefore sets every column.
	 */
	@Override
	public ContentValues generateContentValues() {
		ContentValues values = new ContentValues();
		values.put(BOOK_ID, bookId);
		values.put(BOOK_PROGRESS, bookProgress);
		values.put(READ_DATE, readDate);
		values.put(CONTENT, content);
		values.put(MARK_BEGIN, markBegin);
		values.put(TYPE, type);
		values.put(ICON, icon);
		values.put(BOOKMARK_ID, bookMarkId);
		return values;
	}

	/**
	 * Two marks are equal when both have the same non-null bookmark id, whatever their other
	 * fields hold. For example, two marks with id "7" but different content are equal. A mark with
	 * a null id equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BookMark))
			return false;
		BookMark temp = (BookMark) obj;
		if (getBookMarkId() == null || !(getBookMarkId().equals(temp.getBookMarkId()))) {
			return false;
		}
		return true;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookProgress() {
		return bookProgress;
	}

	public void setBookProgress(String bookProgress) {
		this.bookProgress = bookProgress;
	}

	public String getReadDate() {
		return readDate;
	}

	public void setReadDate(String readDate) {
		this.readDate = readDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMarkBegin() {
		return markBegin;
	}

	public void setMarkBegin(int markBegin) {
		this.markBegin = markBegin;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getBookMarkId() {
		return bookMarkId;
	}

	public void setBookMarkId(String bookMarkId) {
		this.bookMarkId = bookMarkId;
	}

}
