/*
 * Category screen that behaves exactly as CategoryActivity, adding nothing.
 */
package com.netease.book.activity.category;

import android.os.Bundle;

public class CategoryOriginalActivity extends CategoryActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
