package com.netease.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.activity.BookCategoryActivity.SectionInfo;

import java.util.List;

/**
 * One bookcategory_list_item row per section; the section whose bookMarkSign is set (the one being
 * read) shows that sign.
 */
public class BookCategoryAdapter extends ArrayAdapter<SectionInfo> {
	private LayoutInflater mInflater;

	public BookCategoryAdapter(Context context, List<SectionInfo> sections) {
		// Resource id 0 is enough because getView inflates its own rows.
		super(context, 0, sections);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookcategory_list_item, parent, false);
		}
		ImageView sign = (ImageView) convertView.findViewById(R.id.book_mark_sign);
		TextView name = (TextView) convertView.findViewById(R.id.book_category_name);
		SectionInfo section = getItem(position);
		// The names may carry literal "\n" sequences; the reader gets them removed, so does the row.
		name.setText(section.getSectionName().replace("\\n", ""));
		// 0 means no sign. A recycled row must have its visibility reset, and INVISIBLE keeps
		// names aligned with the rows that show a sign.
		if (section.getBookMarkSign() != 0) {
			sign.setImageResource(section.getBookMarkSign());
			sign.setVisibility(View.VISIBLE);
		} else {
			sign.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
