package com.netease.book.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * Rows of the book list of RecommendListActivity, whose PROJECTION is the rank list's.
 */
public class RecommendAdapter extends RankListAdapter {

	public RecommendAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
}
