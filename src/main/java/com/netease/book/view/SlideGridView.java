/*
 * Paged grid of shelf items that acts as a drag target: it hides the dragged cell, reorders data
 * while the pointer hovers, and animates the cells that shift. mDragPosition holds the dragged
 * item's absolute order, or -1 when no drag is active. onDragOver asks the DataMove listener to
 * move data after the pointer rests on one cell for SHOULD_MOVE_DURATION ms. onMove stores a
 * pending from/to pair, which prepareMove animates on the next layoutChildren or
 * trackMotionScroll. Page and scroll callbacks use mIndicator without a null check, so
 * setIndicator must be called before them.
 */
package com.netease.book.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.netease.book.R;
import com.netease.book.adapter.LocalShelfAdapter;
import com.netease.book.interfaces.DataMove;
import com.netease.book.interfaces.DragAddons;
import com.netease.book.interfaces.DragController;
import com.netease.book.interfaces.DragSource;
import com.netease.util.Logger;

public class SlideGridView extends SlidePageGrid implements
SlidePageGrid.OnSlidePageGridListener, DragAddons {
	private static final String TAG = "NewSlideGridView";

	private Context mContext;

	private int mDragPosition = -1; // 正在拖拽的元素位置
	/**
	 * Cell under the pointer when the current hover began, or -1 when no hover is being timed.
	 */
	private int mDragOverPosition = -1;
	/**
	 * Uptime in ms when the hover over mDragOverPosition began, or -1.
	 */
	private long mDragOverDuration = -1;

	/**
	 * Minimum hover time in ms on one cell before onDragOver moves the item.
	 */
	private static int SHOULD_MOVE_DURATION = 50;

	private int mMoveFromPosition = -1; // 运动所需
	/**
	 * Both move fields are reset to -1 once prepareMove has used them.
	 */
	private int mMoveToPosition = -1;

	/**
	 * Returned by isEdit; new pages cache their child drawing only while this is false.
	 */
	private boolean mEditing;
	private Indicator mIndicator;
	private DataMove mDataMove;

	public SlideGridView(Context context) {
		super(context);
		init(context);
	}

	public SlideGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SlideGridView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.absListViewStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Registers this view as its own slide-page listener, so page, scroll and move callbacks
		// arrive here.
		setListener(this);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		final int scrollX = getScrollX();
		canvas.save();
		// Limits drawing to the visible horizontal window at the current scroll and leaves out the
		// bottom padding strip.
		canvas.clipRect(scrollX, 0, scrollX + getWidth(), getHeight() - mPagePaddingBottom);

		drawScreens(canvas);

		// 释放
		canvas.restore();
	}
	
	// 刷新数据以后的工作
	@Override
	protected void layoutChildren() {
		Logger.i("SlideGridView", "layoutChildren");
		super.layoutChildren();
		Logger.i("SlideGridView", "mDragPosition: " + String.valueOf(mDragPosition));
		// A data change relays out the children, so any pending move animation is started again
		// while a drag is active.
		if (mDragPosition != -1) {
			prepareMove();
		}
	}


	// 添加一页
	PageGrid createPageGrid() {
		PageGrid pageGrid = new PageGrid(getContext());
		pageGrid.setChildrenDrawnWithCacheEnabled(!mEditing);
		return pageGrid;
	}

	View obtainView(int position, int pageNum) {
		return super.obtainView(position, pageNum);
	}

	// 滚动时候需要判断是否有拖拽元素，有的话就开始挤一挤
	@Override
	void trackMotionScroll(int delta) {
		super.trackMotionScroll(delta);
		if (mDragPosition != -1) {
			prepareMove();
		}
	}

	@Override
	public boolean isEdit() {
		return mEditing;
	}

	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		return true;
	}

	@Override
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		return null;
	}

	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// dragInfo must be a View whose tag is a LocalShelfAdapter.ViewHolder; its order is the
		// dragged item's absolute position.
		mDragPosition = ((LocalShelfAdapter.ViewHolder) ((View) dragInfo).getTag()).order;
		int leftScreen = mLeftScreen;
		int rightScreen = mRightScreen;
		int dragPosition = mDragPosition;
		// Each visible page converts the absolute order to a child index by subtracting its start
		// position; for example, order 13 on a page starting at 12 hides child 1. An out-of-range
		// index means the item is on another page.
		if (leftScreen != -1) {
			PageGrid layout = (PageGrid) getChildAt(leftScreen);
			int N = layout.getChildCount();
			dragPosition = mDragPosition - layout.getStartPosition();
			if (dragPosition >= 0 && dragPosition < N) {
				layout.getChildAt(dragPosition).setVisibility(View.INVISIBLE);
			}
		}
		if (rightScreen != -1) {
			PageGrid layout = (PageGrid) getChildAt(rightScreen);
			int N = layout.getChildCount();
			dragPosition = mDragPosition - layout.getStartPosition();
			if (dragPosition >= 0 && dragPosition < N) {
				layout.getChildAt(dragPosition).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		int leftScreen = mLeftScreen;
		int rightScreen = mRightScreen;
		int dragPosition = mDragPosition;
		// Does the reverse of onDragEnter and makes the dragged cell visible again on both visible
		// pages.
		if (leftScreen != -1) {
			PageGrid layout = (PageGrid) getChildAt(leftScreen);
			int N = layout.getChildCount();
			dragPosition = mDragPosition - layout.getStartPosition();
			if (dragPosition >= 0 && dragPosition < N) {
				layout.getChildAt(dragPosition).setVisibility(View.VISIBLE);
			}
		}
		if (rightScreen != -1) {
			PageGrid layout = (PageGrid) getChildAt(rightScreen);
			int N = layout.getChildCount();
			dragPosition = mDragPosition - layout.getStartPosition();
			if (dragPosition >= 0 && dragPosition < N) {
				layout.getChildAt(dragPosition).setVisibility(View.VISIBLE);
			}
		}
		((LocalShelfAdapter.ViewHolder) ((View) dragInfo).getTag()).order = mDragPosition;
		mDragPosition = -1;
		mDragOverDuration = -1;
		mDragOverPosition = -1;
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Reacts only when mNextScreen is -1 and mBlockLayouts is set.
		if (mNextScreen == -1 && mBlockLayouts) {
			PageGrid pageLayout = (PageGrid) pointToLayout(getScrollX() + x, getScrollY()
					+ y);
			if (pageLayout == null)
				return;
			int to = pageLayout.pointToPosition(x, y);
			// The first call on a new cell only starts the timer. A later call on the same cell
			// fires once the delay has passed: entering cell 5 at 1000 ms does nothing at 1030 and
			// moves at 1055. Firing resets the timer, so the next move needs a fresh hover.
			if (mDragOverDuration != -1 && mDragOverPosition == to) {
				if (SystemClock.uptimeMillis() - mDragOverDuration >= SHOULD_MOVE_DURATION) {
					mDragOverDuration = -1;
					mDragOverPosition = -1;
					// A point outside every cell, or the dragged cell itself, does not trigger a
					// move.
					if (to == -1 || to == mDragPosition)
						return;
					View child = getViewAtPosition(to);
					int from = mDragPosition;
					if (child != null) {
						// A cell whose image is tagged as empty makes the listener choose the
						// resulting position. Otherwise the drag position simply becomes the
						// target cell.
						if ((Boolean) ((LocalShelfAdapter.ViewHolder) child.getTag()).image
								.getTag(R.id.tag_empty)) {
							if (mDataMove != null) {
								mDragPosition = mDataMove.moveToEmptyPosition(
										from, to);
							}
						} else {
							if (mDataMove != null) {
								mDragPosition = to;
								mDataMove.move(from, to);
							}
						}
					}
				}
			} else {
				mDragOverPosition = to;
				mDragOverDuration = SystemClock.uptimeMillis();
			}
		}
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Clears all drag tracking, then asks the listener to rebuild the pages.
		mDragPosition = -1;
		mDragOverDuration = -1;
		mDragOverPosition = -1;
		if (mDataMove != null)
			mDataMove.updatePages();
	}

	public void onCurrentPagesChanged(int pageNum) {
		// A page number of -1 hides the indicator; any other value shows it and selects that page.
		if (pageNum == -1) {
			if (mIndicator.getVisibility() != View.INVISIBLE) {
				mIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mIndicator.getVisibility() != View.VISIBLE) {
				mIndicator.setVisibility(View.VISIBLE);
			}
			mIndicator.setCurrentItem(pageNum);
		}
	}

	@Override
	public void onAddPage(int pageNum) {
		if (mDataMove != null)
			mDataMove.onAddPage(pageNum);
	}

	@Override
	public void onScroll(float dx) {
		// Turns the pixel scroll delta into a fraction of the indicator's width.
		mIndicator.move(dx / mIndicator.getWidth());
	}

	@Override
	public void onMove(int from, int to) {
		// A from/to pair with equal values is ignored, so any earlier pending pair stays in place.
		if (from != to) {
			mMoveFromPosition = from;
			mMoveToPosition = to;
		}
	}

	public void onTotalPagesChanged(int pageNum) {
		if (pageNum == -1) {
			if (mIndicator.getVisibility() != View.INVISIBLE) {
				mIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mIndicator.getVisibility() != View.VISIBLE) {
				mIndicator.setVisibility(View.VISIBLE);
			}
			mIndicator.setTotalItems(pageNum);
		}
	}

	public void setIndicator(Indicator indicator) {
		mIndicator = indicator;
		// Setting the indicator clears mBlockLayouts, which onDragOver requires to be set.
		mBlockLayouts = false;
	}

	@Override
	public void setEdit(boolean edit) {
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
	}

	@Override
	public void getRect(Rect r) {
		// Spans the view's horizontal bounds and runs from -39 to the display height; mContext
		// must be an Activity for the cast to succeed.
		r.set(getLeft(), -39,
				getRight(), ((Activity) mContext)
				.getWindowManager().getDefaultDisplay().getHeight());
	}

	@Override
	public boolean isVerticalScroll() {
		return false;
	}

	@Override
	public void setDragController(DragController dragger) {
	}

	// 处理隔章动画
	private void prepareMove() {
		Logger.i("SlideGridView", "prepareMove");
		int start = mMoveFromPosition;
		int end = mMoveToPosition;
		// Nothing to animate unless onMove recorded a pair.
		if (start == -1 || end == -1) {
			return;
		}

		int screen = mCurrentScreen;
		PageGrid layout = (PageGrid) getChildAt(screen);
		int N = layout.getChildCount();
		int first = layout.getStartPosition();
		// Dragged item's index within the current page only.
		int dragPosition = mDragPosition - first;
		boolean across = false;
		boolean isMoveForward = false;
		if (N > 0) {
			if (dragPosition >= 0 && dragPosition < N) {
				layout.getChildAt(dragPosition).setVisibility(View.INVISIBLE);
			}
			// N is the current page's child count. For example, with N=12, start 10 and end 14
			// fall in blocks 0 and 1, so the move is across pages.
			across = (start / N != end / N);
			isMoveForward = end > start;
			// Turns the move into the range of cells that shift. Backward from 8 to 3 becomes
			// 4..8, and forward from 3 to 8 becomes 3..7.
			if (!isMoveForward) {
				int temp = start;
				start = end;
				end = temp;
				start += 1;
			} else {
				end -= 1;
			}
			start = start - first;
			end = end - first;
			// Skips ranges that miss this page entirely, then clamps the range to the page's
			// children.
			if (start < N && end >= -1) {
				start = Math.max(start, 0);
				end = Math.min(end, N - 1);
				if (isMoveForward && across) {
					// For a forward move across pages, the animated range becomes end+2 through
					// the page's last child.
					start = end + 2;
					end = N - 1;
				}
				Logger.i("SlideGridView, dragPosition:", String.valueOf(dragPosition));
				int colNum = mNumColumns;
				// translateX is the jump in cell widths from one row's last column to the next
				// row's first. translateY is one row step measured in the child's own height.
				float translateX = colNum - 1;
				float translateY = ((float) layout.getItemHeight())
						/ layout.getChildAt(0).getMeasuredHeight();
				TranslateAnimation anim;
				// Items that shift to higher indices come from the left. First-column cells start
				// at the last column one row up; the other cells start one cell to the left.
				if (!isMoveForward || across) {
					Logger.i("跨屏", "start: "+String.valueOf(start) + "; end: " + String.valueOf(end));
					for (int i = start; i <= end; i++) {
						View child = layout.getChildAt(i);
						if (i % colNum == 0) {
							anim = new TranslateAnimation(
									TranslateAnimation.RELATIVE_TO_SELF, translateX,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
									TranslateAnimation.RELATIVE_TO_SELF,
									-translateY,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
							// Every shift animation lasts 250 ms and ends at the cell's laid-out
							// position.
							anim.setDuration(250);
							child.startAnimation(anim);
						} else {
							anim = new TranslateAnimation(
									TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.RELATIVE_TO_SELF, 0);
							anim.setDuration(250);
							child.startAnimation(anim);
						}
					}
				} else {
					Logger.i("单屏", "start: "+String.valueOf(start) + "; end: " + String.valueOf(end));
					// Items that shift to lower indices come from the right. Last-column cells
					// start at the first column one row down; the other cells start one cell to
					// the right.
					for (int i = start; i <= end; i++) {
						View child = layout.getChildAt(i);
						if ((i + 1) % colNum == 0) {
							anim = new TranslateAnimation(
									TranslateAnimation.RELATIVE_TO_SELF,
									-translateX,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
									TranslateAnimation.RELATIVE_TO_SELF,
									translateY,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
							anim.setDuration(250);
							child.startAnimation(anim);
						} else {
							anim = new TranslateAnimation(
									TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
									TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.RELATIVE_TO_SELF, 0);
							anim.setDuration(250);
							child.startAnimation(anim);
						}
					}
				}
			}
		}
		// Clearing the pair makes each recorded move animate at most once.
		mMoveFromPosition = -1;
		mMoveToPosition = -1;
	}

	/**
	 * Overshoot curve whose tension controls how far it swings past the end before settling.
	 */
	static class SlideOvershootInterpolator implements Interpolator {
		private static final float DEFAULT_TENSION = 1.3f;

		private float mTension = DEFAULT_TENSION;

		public SlideOvershootInterpolator() {
		}

		public void setDistance(int distance) {
			// Tension shrinks as the distance grows; for example, distance 2 gives 0.65. A
			// distance of zero or less keeps 1.3.
			mTension = distance > 0 ? DEFAULT_TENSION / distance
					: DEFAULT_TENSION;
		}

		public void disableSettle() {
			// Zero tension reduces the curve to the cubic ease-out (t-1)^3+1, which has no
			// overshoot.
			mTension = 0.f;
		}

		public float getInterpolation(float t) {
			// _o(t) = t * t * ((tension + 1) * t + tension)
			// o(t) = _o(t - 1) + 1
			t -= 1.0f;
			// Maps 0 to 0 and 1 to 1; for positive tension the value rises above 1 before
			// returning.
			return t * t * ((mTension + 1) * t + mTension) + 1.0f;
		}
	}

	@Override
	public void onAllappStateChanged(int state) {
	}

	public void setOnDataMoveListener(DataMove listener) {
		// May be left null; every use of mDataMove checks for null first.
		mDataMove = listener;
	}
}
