package com.netease.book.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * Rows of the book list of CategoryListActivity, whose PROJECTION is the rank list's.
 */
public class CategoryListlAdapter extends RankListAdapter {

	/**
	 * All binding is inherited, so the cursor must keep RankListActivity's column order.
	 */
	public CategoryListlAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
}
