/*
 * Holds a book from the details service as the full JSON text plus fields read out of it.
 * readFromJSONObject parses the fields. readFromCursor and readFromParcel restore the text, then
 * run the same parse again through readFromContent, so a book rebuilt from the database or a
 * Parcel gets back every field the JSON held. generateContentValues writes only the id and the
 * text, and writeToParcel writes the text with four fields, so jsonContent has to hold the whole
 * object before a book is stored or sent. Related books and sections are nested classes, parsed
 * with the same rule that a missing key changes nothing.
 */
package com.netease.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.netease.util.model.BaseColumnInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book as the details service describes it. The whole JSON is kept in jsonContent, which is
 * what the shelf tables store (column book_content); the other fields are read back from it.
 * Fields keep their old values when keys are missing.
 */
public class Book extends BaseColumnInfo {

	/**
	 * Called by the platform for a Parcel that writeToParcel wrote. The fields that are not in the
	 * parcel come back from the content string.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel source) {
			Book p = new Book();
			p.readFromParcel(source);
			return p;
		}

		// Used by the platform to make arrays of parcelled books; every entry starts null.
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	/*
	 * columns
	 */
	public static final String PRODUCT_ID = "productid";
	/**
	 * Only this text is stored for a book, so readFromCursor has to parse it again to fill the
	 * fields that have no column.
	 */
	public static final String BOOK_CONTENT = "book_content";

	/*
	 * JSON keys
	 */
	public static final String PARAM_PRODUCTID = "productid";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_SHORTNAME = "shortname";
	public static final String PARAM_AUTHOR = "author";
	public static final String PARAM_FORMATTYPE = "formattype";
	public static final String PARAM_IMAGE = "image";
	public static final String PARAM_DOWNLOADURL = "downloadurl";
	public static final String PARAM_WEBURL = "weburl";
	public static final String PARAM_PUBLISHER = "publisher";
	public static final String PARAM_CATEGORY = "category";
	public static final String PARAM_KEYNAME = "keyname";
	public static final String PARAM_DOWNLOADSIZE = "downloadsize";
	public static final String PARAM_DESCRIPTION = "description";
	public static final String PARAM_COMMENTSCOUNT = "commentscount";
	public static final String PARAM_COMMENTSID = "commentsid";
	public static final String PARAM_BOARDID = "boardid";
	public static final String PARAM_RELATIVE = "relative";
	public static final String PARAM_SECTION = "section";

	/**
	 * The details page has five places for related books.
	 */
	public static final int RELATIVE_COUNT = 5;

	/**
	 * The last object parsed, re-serialized by toString rather than kept as the text that was
	 * received. Parcels and the shelf tables carry this string, and the other fields are rebuilt
	 * from it.
	 */
	protected String jsonContent;

	private String productID;
	private String name;
	private String shortName;
	private String author;
	private int formatType;// 0 txt, 3 comic
	private String image;
	private String downloadUrl;
	private String webUrl;
	private String publisher;
	private String category;
	private String keyName;
	private String downloadSize;
	private String description;
	private int commentsCount;
	private String commentsId;
	private String boardId;
	/**
	 * Starts with five null slots, so a book whose JSON has no relative key still gives five
	 * entries.
	 */
	private Relative[] relativeList = new Relative[RELATIVE_COUNT];
	private List<Section> sectionList = new ArrayList<Section>();

	public Book() {
	}

	/**
	 * A null object leaves the book as it is.
	 */
	@Override
	public void readFromJSONObject(JSONObject json) throws JSONException {
		// The base class reads its part first, even when json is null; the book's own keys are
		// read only for a non-null object.
		super.readFromJSONObject(json);
		if (json == null) {
			return;
		}
		// Set before any key is read. If a JSONException is thrown part-way, jsonContent already
		// holds this whole object, fields read so far hold new values, and later fields keep their
		// old ones.
		jsonContent = json.toString();
		if (json.has(PARAM_PRODUCTID)) {
			productID = json.getString(PARAM_PRODUCTID);
		}
		if (json.has(PARAM_NAME)) {
			name = json.getString(PARAM_NAME);
		}
		if (json.has(PARAM_SHORTNAME)) {
			shortName = json.getString(PARAM_SHORTNAME);
		}
		if (json.has(PARAM_AUTHOR)) {
			author = json.getString(PARAM_AUTHOR);
		}
		// getInt throws JSONException when the value cannot be read as a number; the keys after it
		// are then left unread and the exception reaches the caller.
		if (json.has(PARAM_FORMATTYPE)) {
			formatType = json.getInt(PARAM_FORMATTYPE);
		}
		if (json.has(PARAM_IMAGE)) {
			image = json.getString(PARAM_IMAGE);
		}
		if (json.has(PARAM_DOWNLOADURL)) {
			downloadUrl = json.getString(PARAM_DOWNLOADURL);
		}
		if (json.has(PARAM_WEBURL)) {
			webUrl = json.getString(PARAM_WEBURL);
		}
		if (json.has(PARAM_PUBLISHER)) {
			publisher = json.getString(PARAM_PUBLISHER);
		}
		if (json.has(PARAM_CATEGORY)) {
			category = json.getString(PARAM_CATEGORY);
		}
		if (json.has(PARAM_KEYNAME)) {
			keyName = json.getString(PARAM_KEYNAME);
		}
		if (json.has(PARAM_DOWNLOADSIZE)) {
			downloadSize = json.getString(PARAM_DOWNLOADSIZE);
		}
		if (json.has(PARAM_DESCRIPTION)) {
			description = json.getString(PARAM_DESCRIPTION);
		}
		if (json.has(PARAM_COMMENTSCOUNT)) {
			commentsCount = json.getInt(PARAM_COMMENTSCOUNT);
		}
		if (json.has(PARAM_COMMENTSID)) {
			commentsId = json.getString(PARAM_COMMENTSID);
		}
		if (json.has(PARAM_BOARDID)) {
			boardId = json.getString(PARAM_BOARDID);
		}
		if (json.has(PARAM_RELATIVE)) {
			JSONArray array = json.getJSONArray(PARAM_RELATIVE);
			// Never shorter than the five places of the details page; missing ones stay null.
			Relative[] relatives = new Relative[Math.max(RELATIVE_COUNT, array.length())];
			// Example: an array of 3 fills slots 0 to 2 and leaves slots 3 and 4 null; an array of
			// 7 gives seven slots.
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject gives null for an element that is not an object, so that slot
				// stays null and the parse goes on.
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					relatives[i] = new Relative();
					relatives[i].readFromJSONObject(item);
				}
			}
			// Replaced only after the whole array is read, so an exception keeps the previous
			// list.
			relativeList = relatives;
		}
		if (json.has(PARAM_SECTION)) {
			JSONArray array = json.getJSONArray(PARAM_SECTION);
			// A new list each time, so parsing again never doubles the sections.
			List<Section> sections = new ArrayList<Section>(array.length());
			for (int i = 0; i < array.length(); i++) {
				Section section = new Section();
				// getJSONObject throws for an element that is not an object, which ends the whole
				// parse before sectionList is replaced.
				section.readFromJSONObject(array.getJSONObject(i));
				sections.add(section);
			}
			sectionList = sections;
		}
	}

	/**
	 * Reads productid and book_content, then fills the other fields from the content; content
	 * that does not parse leaves them as they were.
	 */
	@Override
	public void readFromCursor(Cursor cursor) {
		// The base class reads its columns first.
		super.readFromCursor(cursor);
		// getColumnIndex gives -1 when the cursor has no such column, so a query without it keeps
		// the current value.
		int i = cursor.getColumnIndex(PRODUCT_ID);
		if (i != -1) {
			productID = cursor.getString(i);
		}
		i = cursor.getColumnIndex(BOOK_CONTENT);
		if (i != -1) {
			jsonContent = cursor.getString(i);
		}
		// If the stored content has a productid key, its value replaces the one just read from the
		// column.
		readFromContent();
	}

	/**
	 * Only the two columns the shelf tables have for a book.
	 */
	@Override
	public ContentValues generateContentValues() {
		// Starts from the base class's values. Name, author and every other field exist only
		// inside book_content.
		ContentValues values = super.generateContentValues();
		values.put(PRODUCT_ID, productID);
		values.put(BOOK_CONTENT, jsonContent);
		return values;
	}

	/**
	 * Same order as writeToParcel; the rest is read back from the content.
	 */
	@Override
	public void readFromParcel(Parcel source) {
		// The base class reads its part first, in step with writeToParcel, which also writes the
		// base part first.
		super.readFromParcel(source);
		productID = source.readString();
		name = source.readString();
		shortName = source.readString();
		formatType = source.readInt();
		jsonContent = source.readString();
		// Where the content has a key, its value replaces the one read from the parcel just above.
		readFromContent();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order readFromParcel reads; a change to one needs the same change to the
		// other.
		super.writeToParcel(dest, flags);
		dest.writeString(productID);
		dest.writeString(name);
		dest.writeString(shortName);
		dest.writeInt(formatType);
		dest.writeString(jsonContent);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * Shared by readFromCursor and readFromParcel. Null or empty content leaves every field as it
	 * is. Content that fails to parse is only logged, and fields set before the failure keep their
	 * new values.
	 */
	private void readFromContent() {
		if (!TextUtils.isEmpty(jsonContent)) {
			try {
				// This call also sets jsonContent again, to the re-serialized object.
				readFromJSONObject(new JSONObject(jsonContent));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getJsonContent() {
		return jsonContent;
	}

	/**
	 * Stores the text only. The other fields keep their values until the book is read back from a
	 * cursor or a parcel.
	 */
	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getAuthor() {
		return author;
	}

	public int getFormatType() {
		return formatType;
	}

	public void setFormatType(int formatType) {
		this.formatType = formatType;
	}

	public String getImage() {
		return image;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getCategory() {
		return category;
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * The size in bytes, as text.
	 */
	public String getDownloadSize() {
		return downloadSize;
	}

	public String getDescription() {
		return description;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public String getCommentsId() {
		return commentsId;
	}

	public String getBoardId() {
		return boardId;
	}

	/**
	 * At least five entries; an entry is null where there is no related book.
	 */
	public Relative[] getRelativeList() {
		return relativeList;
	}

	/**
	 * Never null; empty until sections have been read.
	 */
	public List<Section> getSectionList() {
		return sectionList;
	}

	/**
	 * A related book on the details page.
	 */
	public static class Relative {
		public static final String PARAM_PRODUCTID = "productid";
		public static final String PARAM_SHORTNAME = "shortname";
		public static final String PARAM_AUTHOR = "author";
		public static final String PARAM_KEYNAME = "keyname";
		public static final String PARAM_SPHOTO = "sphoto";

		private String productId;
		private String shortName;
		private String author;
		private String keyName;
		private String sphoto;

		/**
		 * Has no null check, because Book passes only non-null objects. Book makes a new Relative
		 * for each entry, so a missing key leaves that field null.
		 */
		public void readFromJSONObject(JSONObject json) throws JSONException {
			if (json.has(PARAM_PRODUCTID)) {
				productId = json.getString(PARAM_PRODUCTID);
			}
			if (json.has(PARAM_SHORTNAME)) {
				shortName = json.getString(PARAM_SHORTNAME);
			}
			if (json.has(PARAM_AUTHOR)) {
				author = json.getString(PARAM_AUTHOR);
			}
			if (json.has(PARAM_KEYNAME)) {
				keyName = json.getString(PARAM_KEYNAME);
			}
			if (json.has(PARAM_SPHOTO)) {
				sphoto = json.getString(PARAM_SPHOTO);
			}
		}

		public String getProductId() {
			return productId;
		}

		public String getShortName() {
			return shortName;
		}

		public String getAuthor() {
			return author;
		}

		public String getKeyName() {
			return keyName;
		}

		public String getSphoto() {
			return sphoto;
		}
	}

	/**
	 * A chapter of a text book, or a page of a comic, whose sectionId is then the image file
	 * name inside the book's folder.
	 */
	public static class Section {
		public static final String PARAM_SECTIONID = "sectionid";
		public static final String PARAM_SECTIONNAME = "sectionname";
		public static final String PARAM_SEQID = "seqid";
		public static final String PARAM_SID = "sid";
		public static final String PARAM_WORDCOUNT = "wordcount";

		private String sectionId;
		private String sectionName;
		private int seqId;
		private int sId;
		private int wordCount;

		/**
		 * Book passes objects from getJSONObject, so json is never null here. A seqid, sid or
		 * wordcount value that is not a number throws and stops the whole book parse; a missing
		 * one stays 0.
		 */
		public void readFromJSONObject(JSONObject json) throws JSONException {
			if (json.has(PARAM_SECTIONID)) {
				sectionId = json.getString(PARAM_SECTIONID);
			}
			if (json.has(PARAM_SECTIONNAME)) {
				sectionName = json.getString(PARAM_SECTIONNAME);
			}
			if (json.has(PARAM_SEQID)) {
				seqId = json.getInt(PARAM_SEQID);
			}
			if (json.has(PARAM_SID)) {
				sId = json.getInt(PARAM_SID);
			}
			if (json.has(PARAM_WORDCOUNT)) {
				wordCount = json.getInt(PARAM_WORDCOUNT);
			}
		}

		public String getSectionId() {
			return sectionId;
		}

		public String getSectionName() {
			return sectionName;
		}

		public int getSeqId() {
			return seqId;
		}

		/**
		 * Gives the sid value, or 0 when the key was missing.
		 */
		public int getsId() {
			return sId;
		}

		public int getWordCount() {
			return wordCount;
		}
	}
}
