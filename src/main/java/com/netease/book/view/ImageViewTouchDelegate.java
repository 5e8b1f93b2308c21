/*
 * Turns touch events on an ImageViewTouch into view changes. One finger drags the image. Two
 * fingers more than 10 px apart pinch-zoom around their midpoint. A fast release starts a fling,
 * which a Scroller drives through a runnable reposted on the view. mMode switches between none,
 * drag and zoom as pointers go down and up. A velocity tracker lives from the first event until up
 * or cancel. onTouch returns the drag result from postTranslateCenter, 14 while two or more
 * fingers are down, and 0 otherwise.
 */
package com.netease.book.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class ImageViewTouchDelegate {
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int INVALID_VALUE = -1;
	
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
     
    private Scroller mScroller;
    private Runnable mScrollRunnable;		
    
    private VelocityTracker mVelocityTracker;
	private int mMode = NONE;
	
	/**
	 * Id of the pointer whose position drives dragging, or INVALID_VALUE between gestures.
	 */
	private int mActivePointerId = INVALID_VALUE;
	private PointF mLastPoint = new PointF();
	private PointF mMid = new PointF();
	/**
	 * Finger spacing at the last zoom step and the accumulated scale. Each step multiplies
	 * mLastScale by the spacing ratio.
	 */
	private float mLastDist = 1f;
	private float mLastScale = 1f;
	
	public ImageViewTouchDelegate(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);
	}
	
	public void computeScroll(ImageViewTouch view) {
	}


	@SuppressWarnings("deprecation")
	public int onTouch(ImageViewTouch view, MotionEvent event) {
		int action = event.getAction();
		int ret = 0;
		
		// Obtained lazily and recycled on up or cancel, so each gesture starts with fresh velocity
		// data.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action & MotionEvent.ACTION_MASK) {
		//当因为正在修改值产生的动画时，手指再次放下屏幕，关闭动画效果
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any fling still running.
			endFling(view);
			mActivePointerId = event.getPointerId(0);
			mLastPoint.set(event.getX(), event.getY());
			mMode = DRAG;
			break;
		
		case MotionEvent.ACTION_UP:
			if (mMode == DRAG) {
				// Velocity in pixels per second, capped at the platform maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int initialVelocityX = (int) mVelocityTracker.getXVelocity();
				final int initialVelocityY = (int) mVelocityTracker.getYVelocity();
				//速度太大的时候，添加惯性
				if (Math.abs(initialVelocityX) > mMinimumVelocity || Math.abs(initialVelocityY) > mMinimumVelocity) {
					// An axis below the minimum is zeroed. Velocities are negated because the
					// fling applies its offsets negated, so the image keeps moving the way the
					// finger did.
					int vX = Math.abs(initialVelocityX) > mMinimumVelocity ? initialVelocityX : 0;
					int vY = Math.abs(initialVelocityY) > mMinimumVelocity ? initialVelocityY : 0;
					fling(view, -vX, -vY);
				} else {
					view.center(true, true, 200);
				}
			} else {
				view.center(true, true, 200);
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mActivePointerId = INVALID_VALUE;
			mMode = NONE;
			break;
		
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mActivePointerId = INVALID_VALUE;
			mMode = NONE;
			view.center(true, true, 200);
			break;
		
		//移动
		case MotionEvent.ACTION_MOVE:
			//移动拖动
			if (mMode == DRAG && event.getPointerCount() == 1) {
				final float x = event.getX();
				final float y = event.getY();
				final float dx = x - mLastPoint.x;
				final float dy = y - mLastPoint.y;
				ret = view.postTranslateCenter(dx, dy);
				mLastPoint.set(x, y);
			} 
			//两根手指已经按下，移动缩放
			else if (mMode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				// Spacing of 10 px or less is ignored. Otherwise, 100 px growing to 120 px gives a
				// ratio of 1.2, taking mLastScale from 1.5 to 1.8.
				if (newDist > 10f) {
					float scale = newDist / mLastDist;
					mLastScale = mLastScale * scale;
					view.zoomTo(mLastScale, mMid.x, mMid.y);
					mLastDist = newDist;
				}
				ret = 14;
			} 
			//两个手指按下一个手指没有抬起，一下子来了三个或多个手指
			else if (event.getPointerCount() >= 2){
				// Several fingers down without zoom mode, for example when three arrive at once,
				// start zoom as soon as the spacing exceeds 10 px.
				mLastDist = spacing(event);
				if (mLastDist > 10f) {
					midPoint(mMid, event);
					mMode = ZOOM;
				}
				ret = 14;
			}
			
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(event);
			// A count of 2 means one of two fingers is lifting; the zoom snaps back into the range
			// 1 to getMaxZoom and the mode returns to drag from the staying finger's position.
			if (event.getPointerCount() == 2) {
				// With two pointers the action index is 0 or 1, so this picks the other one.
				final int stay = 1 - event.getActionIndex();
				mLastPoint.set(event.getX(stay), event.getY(stay));
				float scale = view.getScale();
				//显示小于原图大小，则恢复
				if (scale < 1) {
					mLastScale = 1;
					view.zoomTo(1, mMid.x, mMid.y, 200);
				//超出最大值，则恢复
				} else if (scale >= view.getMaxZoom()) {
					mLastScale = view.getMaxZoom();
					view.zoomTo(view.getMaxZoom(), mMid.x, mMid.y, 200);
				} 
				mMode = DRAG;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only a second finger starts zooming; a third or later finger down is ignored here.
			if (event.getPointerCount() == 2) {
				mLastDist = spacing(event);
				if (mLastDist > 10f) {
					midPoint(mMid, event);
					mMode = ZOOM;
				}
			} 
			break;
		}
		
		return ret;
	}
	
	private void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the lifted pointer is packed into the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
        		MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
           //取第二个点做为拖动点
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastPoint.set(ev.getX(newPointerIndex), ev.getY(newPointerIndex));
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }
	
	private void fling(final ImageViewTouch view, int velocityX, int velocityY) {
        RectF r = view.getMapRect();
        int startX = 0;
        int startY = 0;
        // The fling range runs from 0 to the amount the mapped image overhangs the view, on the
        // side the velocity points. An image 1500 px wide in a 1000 px view with negative
        // velocityX gives minX -500 and maxX 0.
        int minX = velocityX >= 0 ? 0 : -(int)Math.max(0, (r.width() - view.getWidth()));
        int maxX = velocityX > 0 ? (int) Math.max(0, (r.width() - view.getWidth())) : 0;
        int minY = velocityY > 0 ? 0 : -(int) Math.max(0, (r.height() - view.getHeight()));
        int maxY = velocityY > 0 ? (int) Math.max(0, (r.height() - view.getHeight())) : 0;
        
        // mLastPoint now tracks the scroller's previous position instead of a finger, which is
        // fine because the gesture has ended.
        mLastPoint.set(startX, startY);
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        
        mScrollRunnable = new Runnable() {
            public void run() {
                 if (mScroller.computeScrollOffset()) {
                    final float dx = mScroller.getCurrX() - mLastPoint.x;
                    final float dy = mScroller.getCurrY() - mLastPoint.y;
                    mLastPoint.set(mScroller.getCurrX(), mScroller.getCurrY());
                    view.postTranslateCenter(-dx, -dy);
                    // Each step translates by the scroller's change since the last step, then
                    // reposts until the scroller finishes.
                    view.post(this);
                } else {
                	endFling(view);
                }
            }
        };
        
        view.post(mScrollRunnable);
        view.invalidate();
    }
	
	private void endFling(ImageViewTouch view) {
		// Stops the scroller and removes any pending step, so a new gesture cannot fight a running
		// fling.
		mScroller.forceFinished(true); 
		if (mScrollRunnable != null) {
			view.removeCallbacks(mScrollRunnable);
			mScrollRunnable = null;
		}
	}
	/**
	 * 两个手指的距离
	 * 
	 * @param event
	 * @return
	 */
	@SuppressLint("FloatMath") 
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		// Averages the first two pointers only; the zoom centre ignores any further fingers.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

}
