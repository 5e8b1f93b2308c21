/*
 * Base for a page indicator that tracks a total and current item and can fade itself out.
 * setTotalItems and setCurrentItem store the new value and pass the old one to the subclass hooks.
 * In auto-hide mode, a change also shows the view and schedules mAutoHide after mVisibleTime ms.
 * That fade animation's end makes the view invisible again, and a newer change cancels the pending
 * fade.
 */
package com.netease.book.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.netease.book.R;

public abstract class Indicator extends ViewGroup implements Animation.AnimationListener {
	public static final int INDICATOR_POSITION_BOTTOM = 0;
	public static final int INDICATOR_POSITION_TOP = 1;
	public static final int INDICATOR_STYLE_DOT_SLIDE = 0;//点滑动
	public static final int INDICATOR_STYLE_LINE_SLIDE = 1;//线状滑动
	public static final int INDICATOR_STYLE_ORIG = 100;//传统
	private Animation mAnimation;

	protected int mIndicatorSize = 9;
	protected int mTotalItems = -1;
	protected int mCurrentItem = -1;
	protected boolean mPort = true;

	private int mVisibleTime = -1;
	private Handler mHandler = new Handler();
	/**
	 * Loads the fade once and reuses it, resetting it if still running. If hasEnded is absent on
	 * the running platform, the NoSuchMethodError skips the reset.
	 */
	private Runnable mAutoHide = new Runnable() {
		@Override
		public void run() {
			if (mAnimation == null) {
				mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_fast);
				mAnimation.setAnimationListener(Indicator.this);
			} else {
				try {
					if (!mAnimation.hasEnded()) {
						mAnimation.reset();
					}
				} catch (NoSuchMethodError e) {
				}
			}
			startAnimation(mAnimation);
		}
	};

	public Indicator(Context context) {
		super(context);
		init(context);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setFocusable(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	/**
	 * Horizontal move to an absolute left: left 40 and px 100 shift by 60.
	 */
	public void offsetLeftTo(int px) {
		offsetLeftAndRight(px - getLeft());
	}

	public abstract void setDirection(int direction);

	protected abstract void onSetTotalItems(int oldTotalItems);

	protected abstract void onSetCurrentItem(int oldCurrentItem);

	public void move(float distanceX) {

	}

	public int getTotalItems() {
		return mTotalItems;
	}

	public void setTotalItems(int totalItems) {
		int oldTotalItems = mTotalItems;
		if (totalItems != mTotalItems) {
			mTotalItems = totalItems;
			mHandler.removeCallbacks(mAutoHide);
			if (mVisibleTime > 0) {
				setVisibility(View.VISIBLE);
				mHandler.postDelayed(mAutoHide, mVisibleTime);
			}
		}
		// The hook runs even when the total is unchanged. The current item is then reset to -1, so
		// any later valid index counts as a change.
		onSetTotalItems(oldTotalItems);
		mCurrentItem = -1;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int currentItem) {
		// Out-of-range indexes are ignored, so with a total of -1 or 0 every call does nothing.
		if (currentItem >= 0 && currentItem < mTotalItems) {
			int oldCurrentItem = mCurrentItem;
			if (currentItem != mCurrentItem) {
				mCurrentItem = currentItem;
				mHandler.removeCallbacks(mAutoHide);
				if (mVisibleTime > 0) {
					setVisibility(View.VISIBLE);
					mHandler.postDelayed(mAutoHide, mVisibleTime);
				}
			}
			onSetCurrentItem(oldCurrentItem);
		}
	}

	public int getIndicatorSize() {
		return mIndicatorSize;
	}

	public void setAutoHide(boolean autohide) {
		if (autohide) {
			// Auto-hide starts invisible and shows for 300 ms after each change.
			mVisibleTime = 300;
			setVisibility(View.INVISIBLE);
		} else {
			mVisibleTime = -1;
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
