/*
 * Custom Animation that moves linearly between two offsets and fades between two alpha values. The
 * framework calls applyTransformation each frame with interpolatedTime running from 0 to 1. The
 * alpha constructor arguments are ints stored as floats, so only whole values such as 0 or 1 can
 * be passed.
 */
package com.netease.book.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class NeteaseTraslateAni extends Animation {
	private int mFromX;
	private int mToX;
	private int mFromY;
	private int mToY;

	private float mFromAlpha;
	private float mToAlpha;

	public NeteaseTraslateAni(int fromX, int toX, int fromY, int toY,
			int fromAlpha, int toAlpha) {
		mFromX = fromX;
		mToX = toX;
		mFromY = fromY;
		mToY = toY;

		mFromAlpha = fromAlpha;
		mToAlpha = toAlpha;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float dx = mFromX;
		float dy = mFromY;
		int count = 0;
		// An axis whose start equals its end keeps its start offset. For example, moving from
		// (0,0) to (100,0) gives (50,0) at time 0.5. The translation is posted only when at least
		// one axis changes.
		if (mFromX != mToX) {
			count++;
			dx = mFromX + (mToX - mFromX) * interpolatedTime;
		}
		
		if (mFromY != mToY) {
			count++;
			dy = mFromY + (mToY - mFromY) * interpolatedTime;
		}
		if (count > 0) {
			t.getMatrix().postTranslate(dx, dy);
		}
		// Alpha is set only when the start and end values differ. Otherwise the transformation's
		// alpha is left unchanged.
		if ((mToAlpha - mFromAlpha) != 0) {
			float alpha = mFromAlpha;
			alpha = alpha + (mToAlpha - alpha) * interpolatedTime;
			t.setAlpha(alpha);
		}

	}
}
