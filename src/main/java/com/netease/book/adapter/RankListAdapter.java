/*
 * Binds rank-list rows from a cursor. newView inflates a row and stores its views in a ViewHolder
 * tag; bindView fills the cover, name, author and tag from the columns at RankListActivity's INDEX
 * constants. The image size string is computed once and handed to LoadingImageView with each URL.
 * The category and recommend lists reuse this class unchanged.
 */
package com.netease.book.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.activity.RankListActivity;
import com.netease.book.view.LoadingImageView;
import com.netease.util.PicUtils;

/**
 * Rows of one rank, bound from a cursor over RankListActivity.PROJECTION.
 */
public class RankListAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * Size string built from the item image's width and height dimensions, as PicUtils composes
	 * it; it is built once, in the constructor.
	 */
	private String picSize;

	public RankListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = LayoutInflater.from(context);
		picSize = PicUtils.composeSize((int) context.getResources().getDimension(R.dimen.list_item_img_width),
				(int) context.getResources().getDimension(R.dimen.list_item_img_height));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder set by newView saves a findViewById for each field on every bind.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.imageView.setLoadingDrawable(cursor.getString(RankListActivity.INDEX_IMG), picSize);
		holder.name.setText(decode(cursor.getString(RankListActivity.INDEX_NAME)));
		holder.author.setText(decode(cursor.getString(RankListActivity.INDEX_AUTHOR)));
		holder.tag.setText(decode(cursor.getString(RankListActivity.INDEX_TAG)));
	}

	/**
	 * Every field of a rank item is optional, so a missing one shows as empty.
	 */
	private String decode(String text) {
		// The semicolon form is replaced first, so "A&#8226;B" becomes "A·B"; in the other order
		// it would become "A·;B".
		return text == null ? "" : text.replace("&#8226;", "·").replace("&#8226", "·");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.rank_list_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.imageView = (LoadingImageView) itemView.findViewById(R.id.book_img);
		holder.name = (TextView) itemView.findViewById(R.id.book_name);
		holder.author = (TextView) itemView.findViewById(R.id.book_author);
		holder.tag = (TextView) itemView.findViewById(R.id.book_tag);
		itemView.setTag(holder);
		return itemView;
	}

	private class ViewHolder {
		LoadingImageView imageView;
		TextView name;
		TextView author;
		TextView tag;
	}
}
