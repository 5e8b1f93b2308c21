package com.netease.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.book.interfaces.DragController;
import com.netease.book.interfaces.DragScroller;
import com.netease.book.interfaces.DragSource;
import com.netease.book.interfaces.DropTarget;

import java.util.ArrayList;

/**
 * The shelf's drag layer: once a drag has started, it takes the touches from its children, moves
 * the DragView with the finger and tells the drop target under it (enter, over, exit, drop). A
 * drag resting near the left or right edge turns the page through the DragScroller.
 */
public class DragLayer extends FrameLayout implements DragController {

	/** How long the finger must stay in an edge zone before the page turns. */
	private static final int SCROLL_DELAY = 600;

	/**
	 * Width in dp of the zone at each edge that turns the page.
	 */
	private static final int SCROLL_ZONE_DP = 20;

	private static final int SCROLL_OUTSIDE_ZONE = 0;
	private static final int SCROLL_LEFT = 1;
	private static final int SCROLL_RIGHT = 2;

	private final int mScrollZone;

	private boolean mDragging;

	private float mLastMotionX;
	/**
	 * Recorded on every event before a drag, so startDrag knows where the finger went down.
	 */
	private float mLastMotionY;

	/** Where in the dragged view the finger holds it. */
	private int mTouchOffsetX;
	private int mTouchOffsetY;

	private DragSource mDragSource;
	private Object mDragInfo;
	private DragView mDragView;

	private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	private DropTarget mLastDropTarget;

	private DragScroller mDragScroller;
	private int mScrollState = SCROLL_OUTSIDE_ZONE;

	private final int[] mCoordinatesTemp = new int[2];
	private final Rect mRectTemp = new Rect();

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDragScroller != null) {
				if (mScrollState == SCROLL_LEFT) {
					mDragScroller.scrollLeft();
				} else if (mScrollState == SCROLL_RIGHT) {
					mDragScroller.scrollRight();
				}
			}
			// the next move inside the zone asks for the next page
			mScrollState = SCROLL_OUTSIDE_ZONE;
		}
	};

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScrollZone = (int) (SCROLL_ZONE_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void startDrag(View v, DragSource source, Object dragInfo) {
		int[] loc = mCoordinatesTemp;
		// Both locations are in window coordinates; their difference places v in this layer.
		getLocationInWindow(loc);
		int layerX = loc[0];
		int layerY = loc[1];
		v.getLocationInWindow(loc);
		int left = loc[0] - layerX;
		int top = loc[1] - layerY;
		// Keeps the same point of the image under the finger while it moves.
		mTouchOffsetX = (int) mLastMotionX - left;
		mTouchOffsetY = (int) mLastMotionY - top;

		// Bitmap.createBitmap throws for a zero width or height, hence at least 1 x 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		mDragView = new DragView(getContext(), bitmap);
		// Added last, so it is drawn above the other children.
		addView(mDragView, new LayoutParams(bitmap.getWidth(), bitmap.getHeight()));

		mDragSource = source;
		mDragInfo = dragInfo;
		mDragging = true;
		// Places the image and tells the target under the finger right away, without waiting for a
		// move.
		moveDrag(mLastMotionX, mLastMotionY);
	}

	@Override
	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	@Override
	public void setDragScroller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	@Override
	public boolean isDragging() {
		return mDragging;
	}

	/**
	 * Until a drag starts the children get the touches; the drag takes them from the event after
	 * the long press on.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			return false;
		}
		handleDragEvent(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		handleDragEvent(ev);
		return true;
	}

	private void handleDragEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveDrag(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// The last move runs first, so targets get their final enter, over or exit before
				// the drop.
				moveDrag(x, y);
				drop(x, y);
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragSource, (int) x, (int) y, mTouchOffsetX,
							mTouchOffsetY, mDragView, mDragInfo);
				}
				// A cancelled drag is always reported to the source as not dropped.
				mDragSource.onDropCompleted(null, false);
				endDrag();
				break;
		}
	}

	private void moveDrag(float x, float y) {
		mDragView.move((int) x - mTouchOffsetX, (int) y - mTouchOffsetY);

		int[] coordinates = mCoordinatesTemp;
		DropTarget target = findDropTarget((int) x, (int) y, coordinates);
		// On a change of target, the old one gets exit before the new one gets enter.
		if (target != mLastDropTarget && mLastDropTarget != null) {
			mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragView, mDragInfo);
		}
		if (target != null) {
			if (target != mLastDropTarget) {
				target.onDragEnter(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
						mTouchOffsetY, mDragView, mDragInfo);
			}
			target.onDragOver(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragView, mDragInfo);
		}
		mLastDropTarget = target;

		if (mDragScroller != null) {
			boolean vertical = mDragScroller.isVerticalScroll();
			// For a vertical scroller, "left" means the top edge and "right" the bottom edge.
			float pos = vertical ? y : x;
			int size = vertical ? getHeight() : getWidth();
			if (pos < mScrollZone) {
				// The timer is only scheduled on entering a zone; staying there does not restart
				// it. After a turn the state is reset, so the next move still in the zone
				// schedules another turn 600 ms later.
				if (mScrollState != SCROLL_LEFT) {
					mScrollState = SCROLL_LEFT;
					removeCallbacks(mScrollRunnable);
					postDelayed(mScrollRunnable, SCROLL_DELAY);
				}
			} else if (pos > size - mScrollZone) {
				if (mScrollState != SCROLL_RIGHT) {
					mScrollState = SCROLL_RIGHT;
					removeCallbacks(mScrollRunnable);
					postDelayed(mScrollRunnable, SCROLL_DELAY);
				}
			} else if (mScrollState != SCROLL_OUTSIDE_ZONE) {
				mScrollState = SCROLL_OUTSIDE_ZONE;
				removeCallbacks(mScrollRunnable);
			}
		}
	}

	/**
	 * The target is told it is left, then, when it accepts, gets the drop; the source learns the
	 * outcome.
	 */
	private void drop(float x, float y) {
		int[] coordinates = mCoordinatesTemp;
		DropTarget target = findDropTarget((int) x, (int) y, coordinates);
		if (target != null) {
			// The target always gets exit, whether or not it accepts the drop.
			target.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragView, mDragInfo);
			if (target.acceptDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
					mTouchOffsetY, mDragView, mDragInfo)) {
				target.onDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
						mTouchOffsetY, mDragView, mDragInfo);
				// Drop targets must be Views, or this cast throws.
				mDragSource.onDropCompleted((View) target, true);
			} else {
				mDragSource.onDropCompleted((View) target, false);
			}
		} else {
			mDragSource.onDropCompleted(null, false);
		}
	}

	private void endDrag() {
		mDragging = false;
		// A pending page turn is cancelled, so it cannot fire after the drop.
		removeCallbacks(mScrollRunnable);
		mScrollState = SCROLL_OUTSIDE_ZONE;
		mLastDropTarget = null;
		if (mDragView != null) {
			removeView(mDragView);
			mDragView = null;
		}
		mDragSource = null;
		mDragInfo = null;
	}

	/**
	 * The target whose getRect (in this layer's coordinates) holds the point; coordinates gets the
	 * point in the target's own coordinates.
	 */
	private DropTarget findDropTarget(int x, int y, int[] coordinates) {
		Rect r = mRectTemp;
		// Searched from the last one added, so a later target wins where targets overlap.
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			DropTarget target = mDropTargets.get(i);
			target.getRect(r);
			if (r.contains(x, y)) {
				View view = (View) target;
				getLocationInWindow(coordinates);
				int layerX = coordinates[0];
				int layerY = coordinates[1];
				view.getLocationInWindow(coordinates);
				// The point in layer coordinates minus the target's offset from the layer.
				coordinates[0] = x - (coordinates[0] - layerX);
				coordinates[1] = y - (coordinates[1] - layerY);
				return target;
			}
		}
		return null;
	}
}
