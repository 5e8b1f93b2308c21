/*
 * A recommendation tab activity that adds nothing to RecommendListActivity.
 */
package com.netease.book.activity;

import android.os.Bundle;

public class RecommendBoomListActivity extends RecommendListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
}
