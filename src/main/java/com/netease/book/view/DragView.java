package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The floating image of the item being dragged.
 */
public class DragView extends View {

	private Bitmap mBitmap;

	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context, Bitmap bitmap) {
		this(context);
		mBitmap = bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Sized to the bitmap, so the image is drawn unscaled.
			setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	/**
	 * Puts the image's top left corner at (left, top) of the drag layer.
	 */
	public void move(int left, int top) {
		// Translation moves the image without asking for a new layout on every touch move.
		setTranslationX(left);
		setTranslationY(top);
	}
}
