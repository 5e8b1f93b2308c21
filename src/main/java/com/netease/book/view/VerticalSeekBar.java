/*
 * Draws a grey track, an orange filled part from the track top down to the thumb, and a round
 * thumb that turns orange while pressed. Touch y is mapped onto the track to a progress value, and
 * every change goes through the private setProgress, which clamps it, redraws and tells the
 * listener. The track is inset by one thumb radius at both ends so the thumb never leaves the
 * view.
 */
package com.netease.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.netease.book.R;

/**
 * 竖直进度条，进度0到100，顶端为0、底端为100（与漫画从上往下翻页一致）。
 */
public class VerticalSeekBar extends View {

	public interface OnSeekBarChangeListener {
		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);

		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
	}

	/**
	 * Upper end of the progress range, reached at the bottom of the track.
	 */
	private static final int MAX = 100;

	private int mProgress;
	private float mTrackWidth;
	private float mTrackHeight;
	private float mThumbRadius;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NeteaseSeekBar);
		// Without attributes the track is 200 dp long and 4 dp wide.
		mTrackHeight = a.getDimension(R.styleable.NeteaseSeekBar_trackHeight, 200 * density);
		mTrackWidth = a.getDimension(R.styleable.NeteaseSeekBar_trackWidth, 4 * density);
		a.recycle();
		// At least twice the track width and never under 10 dp; at density 2 with an 8-pixel
		// track, max(16, 20) gives 20 pixels.
		mThumbRadius = Math.max(mTrackWidth * 2, 10 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The natural size just holds the thumb's diameter across, and the track plus one diameter
		// down; resolveSize lets the parent's spec override it.
		int w = (int) (mThumbRadius * 2) + getPaddingLeft() + getPaddingRight();
		int h = (int) (mTrackHeight + mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	private float getTrackTop() {
		return getPaddingTop() + mThumbRadius;
	}

	private float getTrackLength() {
		// Follows the real height, not mTrackHeight, and is floored at 1 so trackTouch never
		// divides by zero.
		return Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom() - mThumbRadius * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float top = getTrackTop();
		// With a 400-pixel track, progress 25 puts the thumb 100 pixels below the track top.
		float thumbY = top + getTrackLength() * mProgress / MAX;
		float half = mTrackWidth / 2;

		mPaint.setColor(Color.GRAY);
		mRect.set(cx - half, top, cx + half, top + getTrackLength());
		canvas.drawRoundRect(mRect, half, half, mPaint);

		mPaint.setColor(Color.rgb(0xE0, 0x8A, 0x1E));
		mRect.set(cx - half, top, cx + half, thumbY);
		canvas.drawRoundRect(mRect, half, half, mPaint);

		mPaint.setColor(isPressed() ? Color.rgb(0xE0, 0x8A, 0x1E) : Color.WHITE);
		canvas.drawCircle(cx, thumbY, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the drag away mid-gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			// A release first sets the final value, then falls through to end tracking like a
			// cancel.
			trackTouch(event);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			invalidate();
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// A touch 300 pixels below the track top on a 400-pixel track gives 0.75, i.e. 75; touches
		// above or below the track are clamped by setProgress.
		float ratio = (event.getY() - getTrackTop()) / getTrackLength();
		setProgress(Math.round(ratio * MAX), true);
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Code calls report fromUser as false.
	 */
	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		progress = Math.max(0, Math.min(MAX, progress));
		// An unchanged value neither redraws nor calls the listener, so a drag reports only real
		// changes.
		if (progress == mProgress) {
			return;
		}
		mProgress = progress;
		invalidate();
		if (mListener != null) {
			mListener.onProgressChanged(this, progress, fromUser);
		}
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}
}
