package com.netease.book.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.activity.BookMarkActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds a cursor over BookMarkActivity.PROJECTION to bookmark_list_item rows: the marked text,
 * the reading progress and how long ago the mark was made. The cursor requeries itself when the
 * bookmarks change.
 */
public class BookMarkAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	public BookMarkAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.bookmark_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView content = (TextView) view.findViewById(R.id.content);
		TextView progress = (TextView) view.findViewById(R.id.readPorgress);
		TextView date = (TextView) view.findViewById(R.id.readDate);
		content.setText(cursor.getString(BookMarkActivity.INDEX_CONTENT));
		progress.setText(cursor.getString(BookMarkActivity.INDEX_BOOK_PROGRESS));
		date.setText(getDateText(cursor.getLong(BookMarkActivity.INDEX_READ_DATE)));
	}

	/**
	 * read_date holds milliseconds; marks of the last day show as seconds/minutes/hours ago, older
	 * ones as their date.
	 */
	private String getDateText(long readDate) {
		// diff is in whole seconds; a read_date later than now shows as 0 seconds. Examples: 90 s
		// shows as 1 minute, 7200 s as 2 hours, and 86400 s or more as the date.
		long diff = (System.currentTimeMillis() - readDate) / 1000;
		if (diff < 60) {
			return mContext.getString(R.string.date_diff_sec, Math.max(diff, 0));
		} else if (diff < 60 * 60) {
			return mContext.getString(R.string.date_diff_min, diff / 60);
		} else if (diff < 24 * 60 * 60) {
			return mContext.getString(R.string.date_diff_hour, diff / (60 * 60));
		}
		// A new formatter on each call, using the device's default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(readDate));
	}
}
