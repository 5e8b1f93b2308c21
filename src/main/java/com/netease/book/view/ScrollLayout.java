/*
 * onMeasure forces every child to the pager's own size, and onLayout places the visible children
 * side by side one width apart, so scrolling the content by multiples of that width shows one
 * child at a time. A gesture first passes onInterceptTouchEvent, which claims it once the finger
 * moves past the touch slop; onTouchEvent then drags the content with scrollBy and on release
 * picks a target page. snapToScreen animates there with the Scroller, which computeScroll advances
 * frame by frame. mCurScreen holds the page the layout settles on.
 */
package com.netease.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child fills the view, side by side, and a drag or fling snaps to the
 * neighbouring child. A swipe past the last child is reported to the OnSnapToEndListener until
 * setEndSnapStatus(true).
 */
public class ScrollLayout extends ViewGroup {

    /**
     * Called from snapToScreen with the clamped page index, and with isScrolling false when the
     * content was already at that page.
     */
    public interface OnPageChangeListener {
        void onPageChange(int currentPage, boolean isScrolling);
    }

    /**
     * Called on release instead of any snap, so in that case the content is left where the drag
     * ended.
     */
    public interface OnSnapToEndListener {
        void onSnapToEnd();
    }

    /** Fling speed, in pixels per second, that turns the page whatever the drag distance. */
    private static final int SNAP_VELOCITY = 600;

    /**
     * REST means children get the touches; SCROLLING means this layout has taken the gesture over.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Index of the settled page; onLayout scrolls to it whenever no animation is running.
     */
    private int mCurScreen;
    private int mTouchState = TOUCH_STATE_REST;
    /**
     * Distance in pixels a move must cover before the gesture is taken from the children.
     */
    private int mTouchSlop;
    /**
     * X of the previous event; each MOVE in onTouchEvent scrolls by the difference from it.
     */
    private float mLastMotionX;
    private boolean mEndSnapStatus;
    private OnPageChangeListener mOnPageChangeListener;
    private OnSnapToEndListener mOnSnapToEndListener;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnSnapToEndListener(OnSnapToEndListener listener) {
        mOnSnapToEndListener = listener;
    }

    /**
     * true once the end has been handled: further swipes past the last child are not reported.
     */
    public void setEndSnapStatus(boolean status) {
        mEndSnapStatus = status;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // EXACTLY specs at the pager's own size make each child fill exactly one page.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // GONE children take no slot, so the next visible child starts where a gone one
                // would have been.
                child.layout(left, 0, left + width, b - t);
                left += width;
            }
        }
        // Skipped while an animation runs so a relayout does not cut the snap short; for example
        // width 480 and mCurScreen 2 give scrollX 960.
        if (mScroller.isFinished()) {
            scrollTo(mCurScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // Returns true while the animation runs; postInvalidate asks for another frame, which
        // calls computeScroll again.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    private void snapToScreen(int whichScreen) {
        // Clamps to the children, e.g. with 3 children 5 becomes 2 and -1 becomes 0; with no
        // children it becomes 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        if (delta != 0) {
            // Duration in milliseconds is twice the distance, e.g. 240 pixels take 480 ms.
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
        mCurScreen = whichScreen;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChange(mCurScreen, delta != 0);
        }
    }

    private void snapToDestination() {
        int width = getWidth();
        // Rounds to the nearest page: width 480 and scrollX 700 give 940 / 480 = 1, while scrollX
        // 730 gives 970 / 480 = 2.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Once the gesture is taken, every further move is intercepted without measuring the slop
        // again.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        float x = ev.getX();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(mLastMotionX - x) > mTouchSlop) {
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = x;
            // A touch that lands while a snap is still animating is taken over at once.
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouchState = TOUCH_STATE_REST;
            break;
        }
        // Returning true steals the gesture from the children, and the rest of its events reach
        // onTouchEvent.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Obtained on the first event of a gesture and recycled on up or cancel, so each gesture
        // starts with a fresh tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Stops a running snap where it is, so the finger catches the page mid-flight.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // Finger moving left gives a positive delta and scrolls toward the next page; the cast
            // drops the fraction.
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            scrollBy(deltaX, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Units of 1000 give pixels per second; a negative velocity is a fling to the left,
            // toward the next page.
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mTouchState = TOUCH_STATE_REST;
            int last = getChildCount() - 1;
            // With 3 pages of width 480, last is 2 and a drag counts as past the end once scrollX
            // exceeds 960 + 160 = 1120.
            boolean pastEnd = mCurScreen == last && (velocityX < -SNAP_VELOCITY
                    || getScrollX() > last * getWidth() + getWidth() / 3);
            if (pastEnd && !mEndSnapStatus && mOnSnapToEndListener != null) {
                mOnSnapToEndListener.onSnapToEnd();
            } else if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                snapToScreen(mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurScreen < last) {
                snapToScreen(mCurScreen + 1);
            } else {
                // A slow release settles on whichever page is nearest.
                snapToDestination();
            }
            break;
        }
        // Always true so this view keeps receiving the rest of the gesture.
        return true;
    }
}
