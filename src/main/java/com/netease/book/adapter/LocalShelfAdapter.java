/*
 * Binds LocalBook records to the cells of a shelf. A cell can show a real cover, a placeholder
 * cover, or an empty slot marked by the type string "null". Each bind also writes the cell's
 * position back into the book through setOrder and into the holder's order field, so both the
 * model and the recycled view carry the current slot. The public isSelected map holds one checked
 * flag per position and is read when a cell shows its check box.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.LocalBook;
import com.netease.book.util.ImgUtils;
import com.netease.util.PicUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalShelfAdapter extends BaseAdapter {
	private ArrayList<LocalBook> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources resources;
	public HashMap<Integer, Boolean> isSelected;

	public LocalShelfAdapter(Context context, int localBooksNum,
			ArrayList<LocalBook> data) {
		mContext = context;
		resources = mContext.getResources();
		mInflater = LayoutInflater.from(mContext);
		mData = data;

		init();
	}

	private void init() {
		isSelected = new HashMap<Integer, Boolean>();
		// 初始化数据
		for (int i = 0; i < mData.size(); i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public LocalBook getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.local_shelf_book_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image_book);
			holder.shadow = (ImageView) convertView.findViewById(R.id.shadow);
			holder.foreground = (ImageView) convertView.findViewById(R.id.foreground);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
			holder.downloadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progress);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.progress_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The whole bind is skipped when the list is empty; only holder.order is updated.
		if (mData.size() > 0) {
			LocalBook book = mData.get(position);
			String imgDir = book.getImageDir();
			int foregroundImgId = book.getForeground();
			boolean showCheckBox = book.isShowCheckBox();
			boolean showProgressBar = book.isShowProgressBar();
			boolean showProgressText = book.isShowProgressText();
			// An empty slot gets true under tag_empty on the image view and no shadow. A real book
			// gets false, which also resets a recycled view.
			if (book.getType().equals("null")) {
				holder.image.setTag(R.id.tag_empty, true);
				holder.shadow.setVisibility(View.INVISIBLE);
			} else {
				holder.image.setTag(R.id.tag_empty, false);
				holder.shadow.setVisibility(View.VISIBLE);
			}

			// The transparent placeholder never shows a check box, even when the book asks for
			// one.
			if (showCheckBox && !imgDir.equals("transparent.png")) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(isSelected.get(position));
			} else {
				// INVISIBLE rather than GONE keeps the hidden view's space, so the cell layout
				// does not shift between states.
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
			// Both placeholder names show the short name as a caption unless the slot is empty. A
			// real path hides the caption only when its file exists.
			if (imgDir.equals("simple_default_cover.png")
					|| imgDir.equals("transparent.png")) {
				if (book.getType().equals("null")) {
					holder.name.setVisibility(View.INVISIBLE);
				} else {
					holder.name.setVisibility(View.VISIBLE);
					holder.name.setText(book.getShortName());
				}
			} else {
				File img = new File(imgDir);
				if (img.exists()) {
					holder.name.setVisibility(View.INVISIBLE);
				} else {
					holder.name.setVisibility(View.VISIBLE);
					holder.name.setText(book.getShortName());
				}
			}
			if (showProgressBar) {
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				holder.downloadProgressBar.setProgress(book
						.getDownloadProgress());
			} else {
				holder.downloadProgressBar.setVisibility(View.INVISIBLE);
			}
			if (showProgressText) {
				holder.progressText.setVisibility(View.VISIBLE);
				holder.progressText.setText(book.getProgressText());
			} else {
				holder.progressText.setVisibility(View.INVISIBLE);
			}
			// Stores the current index in the model on every bind, so a book's order follows its
			// position in mData.
			mData.get(position).setOrder(position);
			try {
				InputStream is = ImgUtils.getInputStream(resources,imgDir);
				// The bitmap is set as decoded, with no resize step.
				holder.image.setImageBitmap(PicUtils.readBitmap(is));
				if (null != is) {
					// The close sits inside the try, so an IOException from close is logged and
					// the foreground is still set.
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			holder.foreground.setImageResource(foregroundImgId);
		}
		holder.order = position;
		return convertView;
	}

	public class ViewHolder {
		public int order;
		public ImageView image,shadow;
		public ImageView foreground;
		public TextView name;
		public ProgressBar downloadProgressBar;
		public TextView progressText;
		public CheckBox checkBox;
	}
}
