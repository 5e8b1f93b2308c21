/*
 * Shows one image from a list of paths in a two-child switcher and pages to the neighbouring image
 * by dragging along one axis. Each touch goes first to the current ImageViewTouch. The drag moves
 * the page only once that view reports an edge on the paging axis, or once the page is already
 * displaced. Dragging shifts mRect, the current view's drawn position, and the neighbour (plus, in
 * vertical mode, a listener-supplied append view) is drawn beside it. On release, the page either
 * springs back over 200 ms or runs a 500 ms Scroller that ends in showNext. Bitmaps come from the
 * abstract getBitmap(String) and are cached by path through weak references.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.ViewSwitcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public abstract class ImageViewer extends ViewSwitcher {
	public static final int INVALID_VALUE = -1;
	/**
	 * createView(true) supplies the view shown before the previous page and createView(false) the
	 * one before the next page. onChange receives a status from offsetView and the append frame's
	 * first child, which may be null.
	 */
	public static interface AppendViewChangeListener {
		public static final int STATUS_SHOW_PRE = 0;        //上一页外包视图已经全部显示
		public static final int STATUS_WILL_PRE = 1;        //将转到上一页
		public static final int STATUS_INVALID_PRE = 2;     //上一页不存在，不能切换
		public static final int STATUS_SHOW_NEXT = 3;       //下一页外包视图已经全部显示
		public static final int STATUS_WILL_NEXT = 4;       //将转到下一页
		public static final int STATUS_INVALID_NEXT = 5;    //下一页不存在，不能切换
		View createView(boolean toPre);
		void onChange(int status, View targetView);
	}
	private Scroller mScroller;
	private ArrayList<String> mPaths = new ArrayList<String>();
	private int mCurrent = INVALID_VALUE;        //当前显示的item
	/**
	 * Index of the neighbour being revealed, set by prepareNext when a side first appears and
	 * reset to INVALID_VALUE by setCurrentInternal.
	 */
	private int mNext = INVALID_VALUE;           //或者是上一个
	/**
	 * Drawn bounds of the current view, at its own size with origin 0 when at rest. A start above
	 * 0 reveals the previous page and below 0 the next; onLayout (on a size change) and showNext
	 * reset it.
	 */
	private Rect mRect = new Rect();             //ImageViewer的mRect
	/**
	 * Weak references let cached bitmaps be collected, after which getCache returns null and the
	 * bitmap is loaded again.
	 */
	private HashMap<String, WeakReference<Bitmap>> mBitmapCache = new HashMap<String, WeakReference<Bitmap>>();
	/**
	 * The append frames are never added as children; this class measures, lays out and draws them
	 * itself.
	 */
	private FrameLayout mPreAppendView;
	private FrameLayout mNextAppendView;
	private AppendViewChangeListener mAppendViewChangeListener;
	private float mLastX;
	private float mLastY;
	private boolean mVertical;

	public ImageViewer(Context context) {
		super(context);
		init(context);
	}

	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mPreAppendView = new FrameLayout(context);
		// Margin layout params are needed because measureAppend uses measureChildWithMargins,
		// which casts to them.
		LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPreAppendView.setLayoutParams(lp);
		mNextAppendView = new FrameLayout(context);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mNextAppendView.setLayoutParams(lp);

		// The switcher alternates between these two children: one is displayed and the other, from
		// getNextView, is loaded with the neighbour's bitmap.
		ImageViewTouch child = new ImageViewTouch(context);
		addView(child);

		child = new ImageViewTouch(context);
		addView(child);

		//进行一些初始化的重置工作
		hideAppendView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children fill the view and mRect returns to the view's bounds, so a size change also
		// drops any drag offset.
		if (changed) {
			mRect.set(0, 0, right - left, bottom - top);
			final int N = this.getChildCount();
			for (int i = 0; i < N; i++) {
				View v = getChildAt(i);
				v.layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
			}
			layoutAppend(mPreAppendView, changed, left, top, right, bottom);
			layoutAppend(mNextAppendView, changed, left, top, right, bottom);
		}
	}

	private void layoutAppend(View appendView, boolean changed, int left, int top, int right, int bottom) {
		// Parks the append view just above the top edge; drawOffsetChild moves it into place only
		// while drawing.
		appendView.layout(0, -appendView.getMeasuredHeight(), appendView.getMeasuredWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureAppend(mPreAppendView, widthMeasureSpec, heightMeasureSpec);
		measureAppend(mNextAppendView, widthMeasureSpec, heightMeasureSpec);
	}

	private void measureAppend(View appendView, int widthMeasureSpec, int heightMeasureSpec) {
		measureChildWithMargins(appendView, widthMeasureSpec, 0, heightMeasureSpec, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		boolean isPreShow = isPreShow();
		boolean isNextShow = isNextShow();
		int appendSize = getAppendSize();
		View appendView = getAppendView();
		// Append views are drawn only in vertical mode, yet getAppendSize still adds their height
		// to the neighbour's position in both modes.
		if (mVertical && appendView != null && appendView.getVisibility() == View.VISIBLE && appendSize > 0 && (isPreShow || isNextShow)) {
			if (isPreShow) {
				// Worked case, vertical, page 1000, append 120, start 300: the append is drawn at
				// 180..300 and the neighbour's top at 300-120-1000 = -820.
				drawOffsetChild(canvas, appendView, getDrawingTime(), getRectStart() - appendSize);
			} else if (isNextShow) {
				drawOffsetChild(canvas, appendView, getDrawingTime(), getRectEnd());
			}
		}
		View nextView = getNextView();
		boolean isNextValid = isNextValid();
		if (isPreShow && isNextValid) {
			drawOffsetChild(canvas, nextView, getDrawingTime(), getRectStart() - appendSize - getRectSize());
		} else if (isNextShow && isNextValid) {
			drawOffsetChild(canvas, nextView, getDrawingTime(), getRectEnd() + appendSize);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Only the displayed child is drawn at mRect's start instead of its layout position.
		return getCurrentView() == child ? drawOffsetChild(canvas, child, drawingTime, getRectStart()) : super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Shifts the child so its leading edge sits at newStart, draws it, then shifts it back,
	 * leaving layout and hit rects untouched. For example, top 0 and newStart -300 give offset
	 * -300, undone by +300.
	 */
	private boolean drawOffsetChild(Canvas canvas, View childView, long drawingTime, int newStart) {
		final int oldStart = mVertical ? childView.getTop() : childView.getLeft();
		final int offset = newStart - oldStart;
		if (mVertical) {
			childView.offsetTopAndBottom(offset);
		} else {
			childView.offsetLeftAndRight(offset);
		}
		final boolean ret = super.drawChild(canvas, childView, drawingTime);
		if (mVertical) {
			childView.offsetTopAndBottom(-offset);
		} else {
			childView.offsetLeftAndRight(-offset);
		}
		return ret;
	}

	private void logViewRect(View view) {
		Rect r = new Rect();
		view.getHitRect(r);
		System.out.println("1:" + r);
		System.out.println("2:" + mRect);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event is intercepted so children never see touches directly; onTouchEvent forwards
		// them to the current image.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With nothing shown or the Scroller still running, events are consumed and only the
		// position is recorded, so the next move's delta does not jump.
		if (mCurrent == INVALID_VALUE || !mScroller.isFinished()) {
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
		// The returned bitmask says which edges the image has reached.
		int edge = ((ImageViewTouch)getCurrentView()).onTouch(event);

		final int horizontalEdges = ImageViewTouch.EDGE_LEFT | ImageViewTouch.EDGE_RIGHT;
		final int verticalEdges = ImageViewTouch.EDGE_TOP | ImageViewTouch.EDGE_BOTTOM;
		// The edge bits from ImageViewTouch are masked by axis. handledByImage is true while the
		// image is not at an edge on the paging axis, so the image pans itself and the page does
		// not move.
		boolean handledByImage = ((edge & (mVertical ? verticalEdges : horizontalEdges)) == 0);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance since the previous event along the paging axis only.
			final float delta = mVertical ? (event.getY() - mLastY) : (event.getX() - mLastX);
			mLastX = event.getX();
			mLastY = event.getY();
			// Single-finger drags move the page when the image sits at a paging-axis edge, or once
			// the page is already displaced, so a started page drag continues until the page
			// returns to rest.
			if (delta != 0 && event.getPointerCount() <= 1 && (!handledByImage || isPreShow() || isNextShow())) {
				onMove((int)delta);
			} else {
				if (event.getPointerCount() > 1) {
					// A second finger leaves the page still and hides the append view of the
					// displaced side.
					hideAppendView();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUp();
			break;
		}
		return true;
	}

	@Override
	public void showNext() {
		// Acts only when prepareNext found a neighbour in range.
		if (mNext != INVALID_VALUE) {
			setCurrentInternal(mNext);
			// setCurrentInternal has already cleared mNext and stopped the scroller. After the
			// swap, mRect is set back to the view's own bounds, so the new current view is drawn
			// back at rest.
			super.showNext();
			mRect.set(0, 0, getWidth(), getHeight());
		}
	}

	private int getRectSize() {
		return mVertical ? mRect.height() : mRect.width();
	}

	private int getRectStart() {
		return mVertical ? mRect.top : mRect.left;
	}

	private int getRectEnd() {
		return mVertical ? mRect.bottom : mRect.right;
	}

	private boolean isPreShow() {
		return getRectStart() > 0;
	}

	private boolean isNextShow() {
		return getRectStart() < 0;
	}

	private boolean isNextValid() {
		return mNext != INVALID_VALUE;
	}

	private boolean willToNext() {
		// Half the append height, or 100 px with no append view. An append of 120 commits once the
		// page is displaced by more than 60.
		int threshold = getAppendSize() / 2;
		if (threshold <= 0) {
			threshold = 100;
		}
		return Math.abs(getRectStart()) > threshold;
	}

	private int getAppendSize() {
		View appendView = getAppendView();
		// Height is used in both orientations; 0 when the page is at rest because no append view
		// is chosen.
		return appendView == null ? 0 : appendView.getHeight();
	}

	private FrameLayout getAppendView() {
		return isPreShow() ? mPreAppendView : (isNextShow() ? mNextAppendView : null);
	}

	private void onMove(int delta) {
		if (delta == 0) {
			return;
		}
		boolean isNextShow = isNextShow();
		boolean isPreShow = isPreShow();
		int totalOffset;
		// Dragging so the previous page shows, or pushing it back while it shows.
		if (!isNextShow && (delta > 0 || (isPreShow && delta < 0))) {
			//滚到边缘继续向下移动 需增减移动的速度
			if (delta < 0) {
				//当上划时  不做速度调节
				totalOffset = Math.max(-getRectStart(), delta);
			} else {
				// Resistance grows with displacement. Page 1000, delta 40: start 0 moves 10, start
				// 500 moves 5.
				totalOffset = (int)(delta * ((float)(getRectSize() - getRectStart()) / getRectSize()) / 4);
			}
		} else if (!isPreShow && (delta < 0 || (isNextShow && delta > 0))) {
			//滚到边缘继续向上移动 需增减移动的速度
			if (delta > 0) {
				//当下划时  不做速度调节
				totalOffset = Math.min(getRectSize() - getRectEnd(), delta);
			} else {
				// end 1000, delta -40 gives -10; at end 500 the same drag moves -5.
				totalOffset = (int)(delta * ((float)getRectEnd() / getRectSize()) / 4);
			}
		} else {
			//到了边缘保持不变
			totalOffset = 0;
		}
		offsetView(totalOffset);
	}

	private void onUp() {
		if (isPreShow()) {
			// Springs back when there is no neighbour or the drag stayed within willToNext's
			// threshold.
			if (!isNextValid() || !willToNext()) {
				final int start = getRectStart();
				// Linear return over 200 ms; start 300 means 1.5 px per ms.
				float incrementPerMs = start / 200.0f;
				final long startTime = System.currentTimeMillis();
				post(new Runnable() {
					@Override
					public void run() {
						long now = System.currentTimeMillis();
						float currentMs = Math.min(200, now - startTime);
						// The target is derived from elapsed time and the current position rather
						// than summed steps, so the frame at 200 ms lands exactly at 0.
						float target = start - incrementPerMs * currentMs - getRectStart();
						offsetView((int)(target));
						if (currentMs < 200) {
							post(this);
						}
					}
				});
			} else {
				int start = getRectStart();
				// Runs the current view off by a page plus the append, so the neighbour ends at 0.
				// Page 1000, append 120, start 300: dy 820, final 1120, neighbour at 1120-120-1000
				// = 0.
				int dy = getRectSize() + getAppendSize() - start;
				mScroller.startScroll(0, start, 0, dy, 500);
				ImageViewer.this.post(new Runnable() {
					@Override
					public void run() {
						if (mScroller.computeScrollOffset()) {
							int trans = mScroller.getCurrY() - getRectStart();
							offsetView(trans);
							// Reposts each frame until the final position is reached, then swaps
							// views through showNext.
							if (getRectStart() != mScroller.getFinalY()) {
								post(this);
							} else {
								showNext();
							}
						}
					}
				});
			}
		} else if (isNextShow()) {
			if (!isNextValid() || !willToNext()) {
				final int bottom = getRectEnd();
				// Mirrors the previous side using the end edge: end 700 with page 1000 closes the
				// 300 px gap at 1.5 px per ms.
				float incrementPerMs = (getRectSize() - bottom) / 200.0f;
				final long startTime = System.currentTimeMillis();
				post(new Runnable() {
					@Override
					public void run() {
						long now = System.currentTimeMillis();
						float currentMs = Math.min(200, now - startTime);
						float target = bottom + incrementPerMs * currentMs - getRectEnd();
						offsetView((int)(target));
						if (currentMs < 200) {
							post(this);
						}
					}
				});
			} else {
				int start = getRectStart();
				// Negative counterpart of the commit distance, carrying the neighbour up from
				// below.
				int dy = -(getRectSize() + getAppendSize()) - start;
				mScroller.startScroll(0, start, 0, dy, 500);
				ImageViewer.this.post(new Runnable() {
					@Override
					public void run() {
						if (mScroller.computeScrollOffset()) {
							int trans = mScroller.getCurrY() - getRectStart();
							offsetView(trans);
							if (getRectStart() != mScroller.getFinalY()) {
								post(this);
							} else {
								showNext();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Moves mRect and compares pre/next/threshold state before and after, so the listener hears
	 * only transitions, not every pixel.
	 */
	private void offsetView(int delta) {
		if (delta == 0) {
			return;
		}
		boolean lastIsPreShow = isPreShow();
		boolean lastIsNextShow = isNextShow();
		boolean lastWillToNext = willToNext();
		if (mVertical) {
			mRect.top += delta;
			mRect.bottom += delta;
		} else {
			mRect.left += delta;
			mRect.right += delta;
		}
		boolean isPreShow = isPreShow();
		boolean isNextShow = isNextShow();
		boolean willToNext = willToNext();
		int status = INVALID_VALUE;
		if (isPreShow) {
			// The side just appeared: the neighbour is loaded, and the status says whether one
			// exists.
			if (!lastIsPreShow) {
				if (prepareNext()) {
					status = AppendViewChangeListener.STATUS_SHOW_PRE;
				} else {
					status = AppendViewChangeListener.STATUS_INVALID_PRE;
				}
			} else {
				// Crossing the commit threshold outward reports WILL; crossing back reports SHOW
				// again.
				if (!lastWillToNext && willToNext && isNextValid()) {
					status = AppendViewChangeListener.STATUS_WILL_PRE;
				} else if (!willToNext && lastWillToNext && isNextValid()) {
					status = AppendViewChangeListener.STATUS_SHOW_PRE;
				}
			}
		} else if (isNextShow) {
			if (!lastIsNextShow) {
				if (prepareNext()) {
					status = AppendViewChangeListener.STATUS_SHOW_NEXT;
				} else {
					status = AppendViewChangeListener.STATUS_INVALID_NEXT;
				}
			} else {
				if (!lastWillToNext && willToNext && isNextValid()) {
					status = AppendViewChangeListener.STATUS_WILL_NEXT;
				} else if (!willToNext && lastWillToNext && isNextValid()) {
					status = AppendViewChangeListener.STATUS_SHOW_NEXT;
				}
			}
		}
		if (status != INVALID_VALUE) {
			callChangeAppend(status);
		}
		invalidate();
	}

	private boolean prepareNext() {
		boolean isPreShow = isPreShow();
		boolean isNextShow = isNextShow();
		if (isPreShow) {
			showAppendView();
		} else if (isNextShow) {
			showAppendView();
		}
		// mCurrent ± 1 by side. Showing the previous page from index 0 gives -1, which becomes
		// INVALID_VALUE and leads to STATUS_INVALID_PRE.
		mNext = isPreShow ? (mCurrent - 1) : (mCurrent + 1);
		if (mNext < 0 || mNext >= getCount()) {
			mNext = INVALID_VALUE;
		}
		boolean isNextValid = isNextValid();
		if (isNextValid) {
			ImageViewTouch nextView = (ImageViewTouch) getNextView();
			setViewBitmap(nextView, getBitmap(mNext));
			if (isPreShow) {
				RectF r = nextView.getMapRect();
				// For the previous page the image is shifted by page size minus its mapped height;
				// page 1000 and image 1500 give -500.
				nextView.postTranslateCenter(0, getRectSize() - r.height());
			}
		}
		return isNextValid;
	}

	private void callChangeAppend(int status) {
		FrameLayout appendView = getAppendView();
		if (appendView != null) {
			// The switch below only groups statuses; the listener is still called with the child,
			// even when that child is null.
			View child = appendView.getChildAt(0);
			if (child != null) {
				switch (status) {
					case AppendViewChangeListener.STATUS_SHOW_PRE:
					case AppendViewChangeListener.STATUS_WILL_PRE:
						break;
					case AppendViewChangeListener.STATUS_SHOW_NEXT:
					case AppendViewChangeListener.STATUS_WILL_NEXT:
						break;
				}
			}
			if (mAppendViewChangeListener != null) {
				mAppendViewChangeListener.onChange(status, child);
			}
		}
	}

	private void showAppendView() {
		View appendView = getAppendView();
		if (appendView != null && appendView.getVisibility() != View.VISIBLE) {
			appendView.setVisibility(View.VISIBLE);
			invalidate();
		}
	}

	private void hideAppendView() {
		View appendView = getAppendView();
		if (appendView != null && appendView.getVisibility() == View.VISIBLE) {
			appendView.setVisibility(View.GONE);
			invalidate();
		}
	}

	private Bitmap getCache(String key) {
		WeakReference<Bitmap> r = mBitmapCache.get(key);
		return r == null ? null : r.get();
	}

	private void addCache(String key, Bitmap bitmap) {
		mBitmapCache.put(key, new WeakReference<Bitmap>(bitmap));
	}

	private void removeCache(String key) {
		mBitmapCache.remove(key);
	}

	private void clearCache() {
		mBitmapCache.clear();
	}

	/**
	 * A cache miss calls the abstract loader, and the result, even null, is stored again under the
	 * path.
	 */
	private Bitmap getBitmapInternal(String path) {
		Bitmap bitmap = getCache(path);
		if (bitmap == null) {
			bitmap = getBitmap(path);
		}
		addCache(path, bitmap);
		return bitmap;
	}

	private void setViewBitmap(ImageViewTouch view, Bitmap bitmap) {
		view.setImageBitmapResetBase(bitmap, true);
	}

	private void setCurrentInternal(int current) {
		// Out-of-range indexes become INVALID_VALUE; every call also stops the Scroller and
		// forgets the neighbour.
		if (current >= 0 && current < getCount()) {
			mCurrent = current;
		} else {
			mCurrent = INVALID_VALUE;
		}
		mScroller.forceFinished(true);
		mNext = INVALID_VALUE;
	}

	public abstract Bitmap getBitmap(String path);

	public Bitmap getBitmap(int index) {
		return (index >= 0 && index < mPaths.size()) ? getBitmapInternal(mPaths.get(index)) : null;
	}

	/**
	 * Clears the path-keyed cache along with the paths; mCurrent keeps its value.
	 */
	public void setList(String[] list) {
		clearCache();
		mPaths.clear();
		Collections.addAll(mPaths, list);
	}

	public int getCount() {
		return mPaths == null ? 0 : mPaths.size();
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void setCurrent(int current) {
		setCurrentInternal(current);
		// Loads the displayed child only; an invalid index clears it with a null bitmap.
		setViewBitmap((ImageViewTouch) getCurrentView(), mCurrent != INVALID_VALUE ? getBitmap(mCurrent) : null);
	}

	/**
	 * 是否竖向翻转
	 */
	public void setVertical(boolean vertical) {
		if (mVertical != vertical) {
			mVertical = vertical;
			requestLayout();
		}
	}

	/**
	 * Replacing the listener rebuilds both append frames from its createView results; null leaves
	 * them empty.
	 */
	public void setAppendViewChangeListener(AppendViewChangeListener listener) {
		mAppendViewChangeListener = listener;
		mPreAppendView.removeAllViews();
		mNextAppendView.removeAllViews();
		if (listener != null) {
			View view = listener.createView(true);
			if (view != null) {
				mPreAppendView.addView(view);
			}
			view = listener.createView(false);
			if (view != null) {
				mNextAppendView.addView(view);
			}
		}
		requestLayout();
		invalidate();
	}
}
