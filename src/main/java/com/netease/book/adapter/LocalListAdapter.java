/*
 * Binds LocalBook records to rows listing books stored on the device, showing cover, title,
 * author, read progress and an optional selection check box. The public isSelected map holds one
 * checked flag per position and is read whenever a row shows its check box, so code that changes
 * check state writes into it. In search mode rows get no background; otherwise one of four
 * backgrounds is chosen from each book's position marker.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.BookUtils;
import com.netease.book.util.Constant;
import com.netease.book.util.ImgUtils;
import com.netease.util.PicUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalListAdapter extends BaseAdapter {
	private ArrayList<LocalBook> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Keyed by list position, not by book, and filled with false for every position present at
	 * construction.
	 */
	public HashMap<Integer, Boolean> isSelected;
	private Resources resources;
	/**
	 * These fields are static, so every instance shares them and each construction overwrites them
	 * with the current resources.
	 */
	private static int itemPaddingTop;
	private static int itemPaddingBottom;
	private boolean mSearch = false;

	public LocalListAdapter(Context context, ArrayList<LocalBook> data, boolean search) {
		mContext = context;
		resources = mContext.getResources();
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		mSearch = search;
		// init reads mData, so the list must be assigned before this call.
		init();
		itemPaddingTop = resources.getDimensionPixelSize(R.dimen.local_list_item_bg_topPadding);
		itemPaddingBottom = resources.getDimensionPixelSize(R.dimen.local_list_item_bg_bottomPadding);
	}
	
	public boolean getSearch(){
		return mSearch;
	}

	private void init() {
		isSelected = new HashMap<Integer, Boolean>();
		// 初始化数据
		int size = mData.size();
		for (int i = 0; i < size; i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.local_list_item_book, null);
			
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.foreground = (ImageView) convertView.findViewById(R.id.foreground);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name2 = (TextView) convertView.findViewById(R.id.name2);
			holder.title = (TextView) convertView.findViewById(R.id.title);

			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.progress = (TextView) convertView.findViewById(R.id.progress);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.check_box);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LocalBook book = mData.get(position);
		boolean boolShowCheckBox = book.isShowCheckBox();
		// In search mode the background is cleared, which also removes any background a recycled
		// row still carries from list mode.
		if (mSearch) {
			convertView.setBackgroundDrawable(null);
		}else{
			// 1: first, 2: last, 3: first and last
			int pos = book.getSpecialPosition();
			if (pos == Constant.BOOK_POSITION_FIRST) {
				convertView
						.setBackgroundResource(R.drawable.local_list_item_bg_first);
			} else if (pos == Constant.BOOK_POSITION_LAST) {
				convertView
						.setBackgroundResource(R.drawable.local_list_item_bg_last);
			} else if (pos == Constant.BOOK_POSITION_FIRST_AND_LAST) {
				convertView
						.setBackgroundResource(R.drawable.local_list_item_bg_first_and_last);
			} else {
				convertView
						.setBackgroundResource(R.drawable.local_list_item_bg_normal);
			}
		}
		if (boolShowCheckBox) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// Unboxes the flag for this position, so isSelected must contain an entry for it.
			holder.checkBox.setChecked(isSelected.get(position));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		String imgDir = book.getImageDir();
		// The image dir holds either this placeholder name or a file path. The placeholder, or a
		// path whose file is missing, shows the two default cover captions over the image.
		if (imgDir.equals("simple_default_cover.png")) {
			holder.name.setVisibility(View.VISIBLE);
			holder.name2.setVisibility(View.VISIBLE);
			holder.name.setText(com.netease.book.R.string.local_list_default_cover_text);
			holder.name2.setText(com.netease.book.R.string.local_list_default_cover_text2);
		} else {
			File img = new File(imgDir);
			if (img.exists()) {
				holder.name.setVisibility(View.GONE);
				holder.name2.setVisibility(View.GONE);
			} else {
				holder.name.setVisibility(View.VISIBLE);
				holder.name2.setVisibility(View.VISIBLE);
				holder.name.setText(com.netease.book.R.string.local_list_default_cover_text);
				holder.name2.setText(com.netease.book.R.string.local_list_default_cover_text2);
			}
		}
		// The stream is read here and closed only after the text fields are set; a null stream is
		// skipped at the close.
		InputStream is = ImgUtils
				.getInputStream(resources, book.getImageDir());
		// The decoded cover is passed to reSizeImage with a 100 by 140 target.
		holder.image.setImageBitmap(PicUtils
				.reSizeImage(PicUtils.readBitmap(is), 100, 140));
		holder.foreground.setImageResource(book.getForeground());
		// A decoding failure on title or author is logged and skipped, so the progress line is
		// still bound.
		try {
			holder.title.setText(BookStringUtils.htmlDecoder(book.getShortName()));
            holder.author.setText(BookStringUtils.htmlDecoder(book.getAuthor()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.progress.setText(BookUtils.getReadProgress(book.getReadProgress()
				+ book.getReadProgressText()));
		if (null != is) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Public so callers can reach checkBox through a row's tag; the other fields stay private to
	 * this adapter.
	 */
	public class ViewHolder {
		private ImageView image;
		private ImageView foreground;
		private TextView name;
		private TextView name2;
		private TextView title;
		private TextView author;
		private TextView progress;
		public CheckBox checkBox;
	}
}
