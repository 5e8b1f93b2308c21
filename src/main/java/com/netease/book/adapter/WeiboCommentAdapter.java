/*
 * Binds comment rows from a cursor. newView inflates the row and keeps its five views in a
 * ViewHolder tag, and bindView fills the avatar, user name, text, time and source. Columns are
 * looked up by the WeiboComment column names, so the cursor's column order does not matter.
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
import com.netease.book.model.WeiboComment;
import com.netease.book.view.LoadingImageView;
import com.netease.util.PicUtils;

/**
 * Rows of the microblog comments on a book, bound from t_weibo_comment.
 */
public class WeiboCommentAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private String picSize;
	/**
	 * Label read once from resources and put before each comment's source.
	 */
	private String from;

	public WeiboCommentAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = LayoutInflater.from(context);
		// Both arguments come from the width dimension, giving a square size string for the
		// avatar.
		picSize = PicUtils.composeSize((int) context.getResources().getDimension(R.dimen.list_item_img_width),
				(int) context.getResources().getDimension(R.dimen.list_item_img_width));
		from = context.getString(R.string.weibo_comments_item_from);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// getColumnIndex runs on every bind, so the cursor must contain every one of these named
		// columns.
		holder.image.setLoadingDrawable(cursor.getString(cursor.getColumnIndex(WeiboComment.IMAGE_URL)), picSize);
		holder.name.setText(cursor.getString(cursor.getColumnIndex(WeiboComment.USER_NAME)));
		holder.text.setText(cursor.getString(cursor.getColumnIndex(WeiboComment.TEXT)));
		holder.time.setText(cursor.getString(cursor.getColumnIndex(WeiboComment.TIME)));
		// The source text follows the label directly; no separator is added here.
		holder.from.setText(from + cursor.getString(cursor.getColumnIndex(WeiboComment.FROM)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.weibo_book_comment_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.image = (LoadingImageView) itemView.findViewById(R.id.user_image);
		holder.name = (TextView) itemView.findViewById(R.id.user_name);
		holder.text = (TextView) itemView.findViewById(R.id.text);
		holder.time = (TextView) itemView.findViewById(R.id.time);
		holder.from = (TextView) itemView.findViewById(R.id.from);
		itemView.setTag(holder);
		return itemView;
	}

	private class ViewHolder {
		LoadingImageView image;
		TextView name;
		TextView text;
		TextView time;
		TextView from;
	}
}
