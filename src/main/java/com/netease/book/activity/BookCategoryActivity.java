/*
 * Lists the sections of one book passed in the launching extras and marks the section whose name
 * contains the given section name. Tapping a row broadcasts that section's name to the text or
 * comic reader, chosen by the type extra, and closes the list. Each book section is copied into a
 * SectionInfo so the adapter can carry a bookmark sign per row.
 */
package com.netease.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.book.R;
import com.netease.book.adapter.BookCategoryAdapter;
import com.netease.book.model.Book;
import com.netease.book.model.LocalBook;
import com.netease.util.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BookCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private BookCategoryAdapter mBookCategoryAdapter;
	private ListView mListView;
	private List<SectionInfo> mSections;
	private Context mContext;
	private LayoutInflater inflater;
	public static final String SECTION_NAME = "section_name";
	private int mType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookcategory_list);
		mContext = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView)findViewById(R.id.bookcategory_listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		Bundle bundle = getIntent().getExtras();
		mType = bundle.getInt("type");
		String sectionName= bundle.getString(BookCategoryActivity.SECTION_NAME);
		// The book arrives as a parcel, and readFromJSONObject is called before its section list
		// is read. A JSON error is only logged, and building continues.
		LocalBook book = bundle.getParcelable("parcelable_data_item");
		try {
			book.readFromJSONObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Must run before findSectionPosition and the adapter, since both read mSections.
		getSectionsInfoList(book);
		// Falls back to position 0 when no section name matches; an empty section list marks no row.
		int pos = findSectionPosition(sectionName);
		mBookCategoryAdapter = new BookCategoryAdapter(mContext, mSections);
		if (mBookCategoryAdapter != null){
			mListView.setAdapter(mBookCategoryAdapter);
			mListView.setSelection(pos);
			mListView.setItemChecked(pos, true);
			mListView.addFooterView(inflater.inflate(R.layout.footer_divider_layout, null));
		}else{
			Tips(R.string.not_book_section);
		}	
		// Only the chosen row gets the bookmark sign; every other row keeps the default of 0.
		if (!mSections.isEmpty())
			mBookCategoryAdapter.getItem(pos).setBookMarkSign(R.drawable.book_mark_sign);
		mBookCategoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 分类解析
	 */
	private void getSectionsInfoList(final LocalBook book) {
		List<Book.Section> list = book.getSectionList();
		mSections = new ArrayList<SectionInfo>();
		SectionInfo info;
		for (Book.Section section : list) {
			info = new SectionInfo();
			info.setSectionId(section.getSectionId());
			info.setSectionName(section.getSectionName());
			info.setSeqId(section.getSeqId());
			info.setsId(section.getsId());
			info.setWordCount(section.getWordCount());
			mSections.add(info);
		}
	}
	
	/**
	 * Per-row data for the adapter. It holds the section fields copied from the book plus a
	 * drawable resource id for the bookmark sign, which is 0 unless set.
	 */
	public class SectionInfo {
		private String sectionId;
		private String sectionName;
		private int wordCount;
		private int bookMarkSign;
		private int seqId;
		private int sId;
		public int getsId() {
			return sId;
		}

		public void setsId(int sId) {
			this.sId = sId;
		}

		public int getSeqId() {
			return seqId;
		}

		public void setSeqId(int seqId) {
			this.seqId = seqId;
		}

		public String getSectionId() {
			return sectionId;
		}

		public void setSectionId(String sectionId) {
			this.sectionId = sectionId;
		}

		public String getSectionName() {
			return sectionName;
		}

		public void setSectionName(String sectionName) {
			this.sectionName = sectionName;
		}

		public int getWordCount() {
			return this.wordCount;
		}

		public void setWordCount(int wordCount) {
			this.wordCount = wordCount;
		}

		public int getBookMarkSign() {
			return bookMarkSign;
		}

		public void setBookMarkSign(int bookMarkSign) {
			this.bookMarkSign = bookMarkSign;
		}
	}
	

	
	
	/**
	 * Returns the first index whose name contains sectionName as a substring, so "Chapter 1"
	 * matches "Chapter 10" if that row comes first. No match, or an empty name, gives 0.
	 */
	private int findSectionPosition(String sectionName) {
		int res = 0;
		if (!TextUtils.isEmpty(sectionName)) {
			int size = mSections.size();
			for (int i = 0; i < size; i++) {
				if (mSections.get(i).getSectionName().indexOf(sectionName) != -1) {
					res = i;
					return res;
				}
			}
		}else{
			res = 0;
		}
		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mListView.setItemChecked(position, true);
		SectionInfo section =((SectionInfo) parent.getItemAtPosition(position));
		if (section != null) {
			Intent intent =  null;
			String sectionName = null;
			// Type 0 sends to the text reader with a "###" prefix, and type 3 sends to the comic
			// reader; any other type leaves intent null and sends nothing.
			if (mType == 0) {
				intent = new Intent(ReadBookActivity.INTENT_FILTER_CATEGORY);
				// The pattern is the two characters backslash and n, not a newline, so only
				// literal escape text is removed from the name.
				sectionName = "###" + section.getSectionName().replace("\\n","");
			}else if (mType == 3) {
				intent = new Intent(ComicActivity.COMIC_INTENT_FILTER_CATEGORY);
				sectionName = section.getSectionName().replace("\\n","");
			}
			if (intent != null) {
				intent.putExtra(BookCategoryActivity.SECTION_NAME, sectionName);
				sendBroadcast(intent);
			}
			// The list closes after any tap on a non-null item, even when no broadcast was sent.
			finish();
		}
	
	}

}
