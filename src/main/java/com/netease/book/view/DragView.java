package com.netease.book.view;

import android.content.Context;
import android.view.View;

/**
 * The floating image of the item being dragged.
 */
public class DragView extends View {

	public DragView(Context context) {
		super(context);
	}
}
