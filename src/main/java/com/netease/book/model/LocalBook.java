/*
 * Holds a book on the local shelf beyond the base Book data: its storage folders, type, shelf
 * drawing state (order, checkbox, selection, progress display, download state) and reading
 * position. Each field travels through three channels: a database row via readFromCursor and
 * generateContentValues, a Parcel via writeToParcel and readFromParcel, and the inherited JSON
 * text. Every override calls the Book version first, so base fields always come before the ones
 * added here. The getters and setters read and write fields without any checks.
 */
package com.netease.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBook extends Book {
	
	/**
	 * Rebuilds a LocalBook from a Parcel by creating an empty instance and filling it with
	 * readFromParcel. The no-argument constructor must stay available, and the read order must
	 * match writeToParcel.
	 */
	public static final Parcelable.Creator<LocalBook> CREATOR = new Parcelable.Creator<LocalBook>() {  
        public LocalBook createFromParcel(Parcel source) {  
        	LocalBook p = new LocalBook();  
        	p.readFromParcel(source);
            return p;  
        }  
  
        // Returns an array of the requested size whose slots are all null.
        public LocalBook[] newArray(int size) {  
            return new LocalBook[size];  
        }  
	};

	/**
	 * Each key is used both as the ContentValues key and as the cursor column name. Renaming one
	 * changes the column the table must have.
	 */
	public static final String BOOK_DIR = "book_directory";
	public static final String BOOK_IMAGE_DIR = "book_image_dir";
	public static final String BOOK_TYPE = "book_type";
	public static final String BOOK_INTRO = "book_intro";
	
	/*
	 * read progress and words
	 */
	public static final String BOOK_READ_PROGRESS = "book_read_progress";
	public static final String BOOK_READ_PROGRESS_TEXT = "book_read_progress_text";
	public static final String BOOK_READ_WORDS = "book_read_words";
	/**
	 * Stored as a long column, matching the long field and the getLong and put calls below.
	 */
	public static final String BOOK_READ_UPDATE_TIME = "book_read_update_time";
	public static final String BOOK_READ_SECTION_NAME = "book_read_section_name";
	
	/*
	 * draw
	 */
	public static final String BOOK_FOREGROUND = "book_foreground";
	public static final String BOOK_ORDER = "book_order";
	public static final String BOOK_SHOW_CHECKBOX = "book_show_checkbox";
	public static final String BOOK_SELECTED = "book_selected";
	public static final String BOOK_SHOW_PROGRESSBAR = "book_show_progressbar";
	public static final String BOOK_SHOW_PROGRESSTEXT = "book_show_progresstext";
	public static final String BOOK_PROGRESSTEXT = "book_progresstext";
	public static final String BOOK_DOWNLOAD_STATUS = "book_download_status";
	public static final String BOOK_DOWNLOAD_PROGRESS = "book_download_progress";
	public static final String BOOK_SPECIAL_POSITION = "book_special_position";
	
	private String bookDir;
	private String imageDir;
	private String type;
	private int foreground;
	private int order;
	/**
	 * The booleans are kept as 1 or 0 integers in the database and as single bytes in a Parcel.
	 */
	private boolean showCheckBox;
	private boolean selected;
	private boolean showProgressBar;
	private boolean showProgressText;
	private String progressText;
	private String downloadStatus;
	private int specialPosition;
	private int downloadProgress;
	
	//阅读进度字段，放在parcelable最后
	private String readProgress;
	private String readProgressText;
	private int readWords;
	private long readUpdateTime;
	private String readSectionName;
	
	/**
	 * Only delegates to Book, so none of this class's own fields are set from JSON. After a JSON
	 * load they keep their previous values, or the defaults on a new object.
	 */
	@Override
	public void readFromJSONObject(JSONObject jobj) throws JSONException {
		super.readFromJSONObject(jobj);
	}
	
	/**
	 * Parses the inherited jsonContent text and loads it through the override above. If
	 * jsonContent is null or empty, nothing changes. Malformed text throws JSONException from the
	 * JSONObject constructor before any field is touched.
	 */
	public void readFromJSONObject() throws JSONException {
		if (!TextUtils.isEmpty(jsonContent)) {
			JSONObject jbook = new JSONObject(jsonContent);
			if (jbook != null) {
				readFromJSONObject(jbook);
			}
		}
	}
	
	/**
	 * Fills the base fields first, then reads every column by name. The cursor must be on a row
	 * and must hold all of these columns, because the indexes are not checked for -1 here as they
	 * are in UserAccount.
	 */
	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		bookDir = cursor.getString(cursor.getColumnIndex(BOOK_DIR));
		imageDir = cursor.getString(cursor.getColumnIndex(BOOK_IMAGE_DIR));
		
		type = cursor.getString(cursor.getColumnIndex(BOOK_TYPE));
		foreground = cursor.getInt(cursor.getColumnIndex(BOOK_FOREGROUND));
		order = cursor.getInt(cursor.getColumnIndex(BOOK_ORDER));
		// Any stored value other than 1 reads as false. For example, both 0 and 2 give false, so
		// the flags written below must stay 1 or 0.
		showCheckBox = cursor.getInt(cursor.getColumnIndex(BOOK_SHOW_CHECKBOX)) == 1;
		showProgressBar = cursor.getInt(cursor.getColumnIndex(BOOK_SHOW_PROGRESSBAR)) == 1;
		showProgressText = cursor.getInt(cursor.getColumnIndex(BOOK_SHOW_PROGRESSTEXT)) == 1;
		progressText = cursor.getString(cursor.getColumnIndex(BOOK_PROGRESSTEXT));
		selected = cursor.getInt(cursor.getColumnIndex(BOOK_SELECTED)) == 1;
		downloadStatus = cursor.getString(cursor.getColumnIndex(BOOK_DOWNLOAD_STATUS));
		downloadProgress = cursor.getInt(cursor.getColumnIndex(BOOK_DOWNLOAD_PROGRESS));
		specialPosition = cursor.getInt(cursor.getColumnIndex(BOOK_SPECIAL_POSITION));
		readProgress = cursor.getString(cursor.getColumnIndex(BOOK_READ_PROGRESS));
		readProgressText = cursor.getString(cursor.getColumnIndex(BOOK_READ_PROGRESS_TEXT));
		readWords = cursor.getInt(cursor.getColumnIndex(BOOK_READ_WORDS));
		
		// Read with getLong, because getInt would cut off values beyond the int range.
		readUpdateTime = cursor.getLong(cursor.getColumnIndex(BOOK_READ_UPDATE_TIME));
		readSectionName = cursor.getString(cursor.getColumnIndex(BOOK_READ_SECTION_NAME));
	}

	/**
	 * Starts from the base class's values and adds each field under the same key that
	 * readFromCursor reads. A row written here therefore reads back into the same field values. A
	 * new field needs an entry in both methods.
	 */
	@Override
	public ContentValues generateContentValues() {
		ContentValues values = super.generateContentValues();
		values.put(BOOK_DIR, bookDir);
		values.put(BOOK_IMAGE_DIR, imageDir);
		values.put(BOOK_TYPE, type);
		values.put(BOOK_FOREGROUND, foreground);
		values.put(BOOK_ORDER, order);
		// Booleans go in as 1 or 0, so the == 1 test in readFromCursor restores them exactly.
		values.put(BOOK_SHOW_CHECKBOX, showCheckBox ? 1 : 0);
		values.put(BOOK_SHOW_PROGRESSBAR, showProgressBar ? 1 : 0);
		values.put(BOOK_SHOW_PROGRESSTEXT, showProgressText ? 1 : 0);
		values.put(BOOK_PROGRESSTEXT, progressText);
		values.put(BOOK_SELECTED, selected ? 1 : 0);
		values.put(BOOK_DOWNLOAD_STATUS, downloadStatus);
		values.put(BOOK_DOWNLOAD_PROGRESS, downloadProgress);
		values.put(BOOK_SPECIAL_POSITION, specialPosition);
		values.put(BOOK_READ_PROGRESS, readProgress);
		values.put(BOOK_READ_PROGRESS_TEXT, readProgressText);
		values.put(BOOK_READ_WORDS, readWords);
		values.put(BOOK_READ_UPDATE_TIME, readUpdateTime);
		values.put(BOOK_READ_SECTION_NAME, readSectionName);
		return values;
	}
	
	/**
	 * Reads values in exactly the order writeToParcel wrote them, after the base fields. Parcel
	 * data is positional, so changing one method's order without the other shifts every later
	 * field into the wrong variable.
	 */
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		bookDir = source.readString();
		imageDir = source.readString();
		type = source.readString();
		foreground = source.readInt();
		order = source.readInt();
		// A byte of 1 means true; writeToParcel only ever writes 1 or 0.
		showCheckBox = source.readByte() == 1;
		showProgressBar = source.readByte() == 1;
		showProgressText = source.readByte() == 1;
		progressText = source.readString();
		selected = source.readByte() == 1;
		// Here specialPosition comes before downloadStatus, unlike the cursor order. This is
		// correct only because writeToParcel uses the same order.
		specialPosition = source.readInt();
		downloadStatus = source.readString();
		downloadProgress = source.readInt();
		readProgress = source.readString();
		readProgressText = source.readString();
		readWords = source.readInt();
		readUpdateTime = source.readLong();
		readSectionName = source.readString();
	}
	
	/**
	 * Writes the base fields, then this class's fields in the order readFromParcel expects. The
	 * flag is passed on only to Book.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		super.writeToParcel(parcel, flag);
		parcel.writeString(bookDir);
		parcel.writeString(imageDir);
		parcel.writeString(type);
		parcel.writeInt(foreground);
		parcel.writeInt(order);
		// Each boolean is written as a single byte, 1 for true and 0 for false.
		parcel.writeByte((byte) (showCheckBox ? 1 : 0));
		parcel.writeByte((byte) (showProgressBar ? 1 : 0));
		parcel.writeByte((byte) (showProgressText ? 1 : 0));
		parcel.writeString(progressText);
		parcel.writeByte((byte) (selected ? 1 : 0));
		parcel.writeInt(specialPosition);
		parcel.writeString(downloadStatus);
		parcel.writeInt(downloadProgress);
		parcel.writeString(readProgress);
		parcel.writeString(readProgressText);
		parcel.writeInt(readWords);
		parcel.writeLong(readUpdateTime);
		parcel.writeString(readSectionName);
	}
	
	/**
	 * Reports whatever Book reports. The fields added here are only strings and numbers.
	 */
	@Override
	public int describeContents() {
		return super.describeContents();
	}
	
	/**
	 * The plain accessors below do no validation and set no other state.
	 */
	public String getBookDir() {
		return bookDir;
	}

	public void setBookDir(String bookDir) {
		this.bookDir = bookDir;
	}

	public String getImageDir() {
		return imageDir;
	}

	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getForeground() {
		return foreground;
	}

	public void setForeground(int foreground) {
		this.foreground = foreground;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isShowCheckBox() {
		return showCheckBox;
	}

	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowProgressBar() {
		return showProgressBar;
	}

	public void setShowProgressBar(boolean showProgressBar) {
		this.showProgressBar = showProgressBar;
	}

	public boolean isShowProgressText() {
		return showProgressText;
	}

	public void setShowProgressText(boolean showProgressText) {
		this.showProgressText = showProgressText;
	}

	public String getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(String downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public int getSpecialPosition() {
		return specialPosition;
	}

	public void setSpecialPosition(int specialPosition) {
		this.specialPosition = specialPosition;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}

	public String getReadProgress() {
		return readProgress;
	}

	public void setReadProgress(String readProgress) {
		this.readProgress = readProgress;
	}

	public String getReadProgressText() {
		return readProgressText;
	}

	public void setReadProgressText(String readProgressText) {
		this.readProgressText = readProgressText;
	}

	public int getReadWords() {
		return readWords;
	}

	public void setReadWords(int readWords) {
		this.readWords = readWords;
	}

	public long getReadUpdateTime() {
		return readUpdateTime;
	}

	public void setReadUpdateTime(long readUpdateTime) {
		this.readUpdateTime = readUpdateTime;
	}

	public String getReadSectionName() {
		return readSectionName;
	}
	
	public void setReadSectionName(String readSectionName) {
		this.readSectionName = readSectionName;
	}

}
