/*
 * Draws one dot per item in a horizontal row, centred in the view, with the current item's dot
 * using the selected drawable. It redraws whenever the item count or the current item changes.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.netease.book.R;

/**
 * Page indicator of the shelf: one dot per page, the current page's dot selected.
 */
public class DotIndicator extends Indicator {
	private Drawable mNormal;
	private Drawable mSelected;

	public DotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNormal = context.getResources().getDrawable(R.drawable.pager_dot_normal);
		mSelected = context.getResources().getDrawable(R.drawable.pager_dot_selected);
		// Multiplies the size by density, turning it from dp into pixels.
		mIndicatorSize = (int) (mIndicatorSize * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/**
	 * Dots are always laid out in a row, so the direction is ignored.
	 */
	@Override
	public void setDirection(int direction) {
	}

	@Override
	protected void onSetTotalItems(int oldTotalItems) {
		invalidate();
	}

	@Override
	protected void onSetCurrentItem(int oldCurrentItem) {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), mIndicatorSize * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int step = mIndicatorSize * 2;
		// Dots are mIndicatorSize wide with a gap of the same size. Example: width 300, size 10, 3
		// dots: left = (300 - 60 + 10) / 2 = 125, so the dots span 125..175 with 125 px free on
		// each side.
		int left = (getWidth() - step * mTotalItems + mIndicatorSize) / 2;
		int top = (getHeight() - mIndicatorSize) / 2;
		for (int i = 0; i < mTotalItems; i++) {
			Drawable dot = i == mCurrentItem ? mSelected : mNormal;
			dot.setBounds(left + i * step, top, left + i * step + mIndicatorSize, top + mIndicatorSize);
			dot.draw(canvas);
		}
	}
}
