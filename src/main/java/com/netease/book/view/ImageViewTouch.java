/*
 * Shows a bitmap that can be zoomed and moved. The base matrix fits the image's width to the view,
 * the supplementary matrix holds the user's zoom and pan, and the displayed matrix is base
 * followed by supplementary. Touch input and scrolling are handled by ImageViewTouchDelegate.
 * Every move passes through limitDelta, so the image is centred when smaller than the view and
 * otherwise leaves no empty margin.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片视图。基础矩阵让图片宽度适配视图，附加矩阵记录缩放和平移；触摸交给ImageViewTouchDelegate。
 */
public class ImageViewTouch extends ImageView {

	/** onTouch、postTranslateCenter返回的边界标志：移动被该边挡住 */
	public static final int EDGE_LEFT = 1;
	public static final int EDGE_RIGHT = 2;
	public static final int EDGE_TOP = 4;
	public static final int EDGE_BOTTOM = 8;

	/**
	 * Upper limit of the supplementary scale, where 1 means width fitted to the view.
	 */
	private static final float MAX_ZOOM = 3f;

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	private Bitmap mBitmap;
	private ImageViewTouchDelegate mDelegate;
	private Runnable mCenterAnimation;
	private Runnable mZoomAnimation;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
		mDelegate = new ImageViewTouchDelegate(context);
	}

	public int onTouch(MotionEvent event) {
		return mDelegate.onTouch(this, event);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		mDelegate.computeScroll(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The base fit depends on the view size, so it is recomputed whenever layout changes it.
		if (changed && mBitmap != null) {
			getProperBaseMatrix(mBitmap, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
			center(true, true, 0);
		}
	}

	/**
	 * 换图，resetSupp为true时缩放和平移回到初始
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		// Stops running animations so they do not move the new image.
		removeCallbacks(mCenterAnimation);
		removeCallbacks(mZoomAnimation);
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true, 0);
	}

	/**
	 * 宽度铺满视图，比视图矮时竖直居中，比视图高时顶端对齐
	 */
	private void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
		matrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// Before layout the view has no size, so the matrix stays identity until onLayout fits it.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// Example: view 720x1280 and bitmap 1440x1000 give scale 0.5 and height 500, so the image
		// is moved down by (1280 - 500) / 2 = 390.
		float scale = viewWidth / bitmap.getWidth();
		matrix.postScale(scale, scale);
		float h = bitmap.getHeight() * scale;
		if (h < viewHeight) {
			matrix.postTranslate(0, (viewHeight - h) / 2);
		}
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * 图片当前显示的区域（视图坐标）
	 */
	public RectF getMapRect() {
		RectF rect = new RectF();
		if (mBitmap != null) {
			rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			getImageViewMatrix().mapRect(rect);
		}
		return rect;
	}

	public float getScale() {
		// Reads only the supplementary matrix, so the fitted width counts as 1.
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	/**
	 * 在一个方向上把图片限制在视图内：比视图小则居中，否则不留空边
	 */
	private float limitDelta(float start, float end, float size, float delta) {
		float length = end - start;
		// When the image fits, delta is ignored and the centring offset is returned instead.
		if (length <= size) {
			return (size - length) / 2 - start;
		}
		// Example: size 720, start -100, end 1340, delta 150: -100 + 150 > 0, so only 100 is
		// allowed.
		if (start + delta > 0) {
			return -start;
		}
		if (end + delta < size) {
			return size - end;
		}
		return delta;
	}

	/**
	 * 平移图片，不让图片边缘离开视图边缘。返回移动被挡住的边（EDGE_*的组合）
	 */
	public int postTranslateCenter(float dx, float dy) {
		if (mBitmap == null) {
			return EDGE_LEFT | EDGE_RIGHT | EDGE_TOP | EDGE_BOTTOM;
		}
		RectF rect = getMapRect();
		float x = limitDelta(rect.left, rect.right, getWidth(), dx);
		float y = limitDelta(rect.top, rect.bottom, getHeight(), dy);
		int edge = 0;
		// An edge is reported when the allowed move is smaller than the one asked for in that
		// direction.
		if (dx > 0 && x < dx) {
			edge |= EDGE_LEFT;
		} else if (dx < 0 && x > dx) {
			edge |= EDGE_RIGHT;
		}
		if (dy > 0 && y < dy) {
			edge |= EDGE_TOP;
		} else if (dy < 0 && y > dy) {
			edge |= EDGE_BOTTOM;
		}
		mSuppMatrix.postTranslate(x, y);
		setImageMatrix(getImageViewMatrix());
		return edge;
	}

	/**
	 * 把图片移回视图内（比视图小则居中），durationMs大于0时动画移动
	 */
	public void center(boolean horizontal, boolean vertical, int durationMs) {
		removeCallbacks(mCenterAnimation);
		if (mBitmap == null) {
			return;
		}
		RectF rect = getMapRect();
		final float dx = horizontal ? limitDelta(rect.left, rect.right, getWidth(), 0) : 0;
		final float dy = vertical ? limitDelta(rect.top, rect.bottom, getHeight(), 0) : 0;
		if (durationMs <= 0) {
			mSuppMatrix.postTranslate(dx, dy);
			setImageMatrix(getImageViewMatrix());
			return;
		}
		final float duration = durationMs;
		final long startTime = System.currentTimeMillis();
		mCenterAnimation = new Runnable() {
			float doneX = 0;
			float doneY = 0;

			public void run() {
				float t = Math.min(duration, System.currentTimeMillis() - startTime) / duration;
				// Applies only the step since the last frame, so the steps add up to exactly dx
				// and dy.
				mSuppMatrix.postTranslate(dx * t - doneX, dy * t - doneY);
				setImageMatrix(getImageViewMatrix());
				doneX = dx * t;
				doneY = dy * t;
				if (t < 1) {
					post(this);
				}
			}
		};
		post(mCenterAnimation);
	}

	/**
	 * 以(centerX, centerY)为中心缩放到scale
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > MAX_ZOOM) {
			scale = MAX_ZOOM;
		}
		// postScale multiplies the current scale, so the factor is the target divided by the
		// current value.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true, 0);
	}

	/**
	 * 在durationMs内动画缩放到scale
	 */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		removeCallbacks(mZoomAnimation);
		final float oldScale = getScale();
		// Scale changes linearly with time, and each frame's zoomTo also pulls the image back
		// inside the view.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		mZoomAnimation = new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					post(this);
				}
			}
		};
		post(mZoomAnimation);
	}
}
