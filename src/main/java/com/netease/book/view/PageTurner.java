/*
 * Draws a page-curl turn between two stacked page frames and drives it from touch. Gestures arrive
 * through a GestureDetector and pick a start corner; each finger or Scroller position becomes the
 * dragged point C, which turn() clamps and calculatePoints() turns into a fold line, curve control
 * points, clip paths and shadow matrices. dispatchDraw() then paints the next page inside the
 * uncovered area, the current page outside it, the page back on the flap and the shadows, and
 * steps the Scroller during an auto-turn. A finished turn moves child 0 to the end so the next
 * page becomes current, and a TurnListener hears each stage.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * init adds two FrameLayout children, index 0 for the current page and index 1 for the next.
 * Geometry is computed in a shared frame where the lifted corner is on the right edge and y grows
 * upward, so every path converts with mHeight - y when drawn.
 */
public class PageTurner extends ViewGroup {

	/**
	 * Marks "no corner" in mStartCorner, and is also used as the "append at end" index when
	 * children are reordered.
	 */
	public static final int INVALID_VALUE = -1;

	/**
	 * The four corners a turn can start from; right corners report willTurnNext and turnedNext as
	 * true, left corners as false.
	 */
	private static final int START_CORNER_LEFT_TOP = 1;

	private static final int START_CORNER_LEFT_BOTTOM = 2;

	private static final int START_CORNER_RIGHT_TOP = 3;

	private static final int START_CORNER_RIGHT_BOTTOM = 4;

	/**
	 * Auto-turn duration in milliseconds for a horizontal travel of twice the view width; shorter
	 * travels scale down linearly in getScrollDistance.
	 */
	private static final int SNAP_DURATION = 500;

	/**
	 * Fling speed, in pixels per second as GestureDetector reports it, above which the fling
	 * direction alone decides whether the page turns; slower releases are decided by the release x
	 * against half the width.
	 */
	private static final int SNAP_VELOCITY = 500;

	/**
	 * Partly transparent black used as the dark stop of all three shadow gradients.
	 */
	private static final int SHADOW_DARK_COLOR = 0x7A000000;

	/**
	 * REST until a scroll or fling has started a turn, MOVE while that gesture owns it;
	 * ACTION_DOWN, UP and CANCEL reset it to REST.
	 */
	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_MOVE = 1;

	/**
	 * Line helpers that describe a line by slope and intercept, y = slope * x + b; a vertical line
	 * has infinite slope, and calculateLineB marks its intercept as positive infinity.
	 */
	private static class Calculator {
		/**
		 * Mirrors p1 across the line y = slope * x + bb and writes the image into p2. The line is
		 * rewritten as x + b*y + c = 0 with b = -1/slope and c = bb/slope before the
		 * point-reflection formula; slope 1 and bb 0 mirror (2, 0) to (0, 2).
		 */
		public static void calculateSymmetryPoint(float slope, float bb,
				PointF p1, PointF p2) {
			float b = -1 / slope;
			float c = bb / slope;
			float b_power_2 = b * b;
			float k1 = b_power_2 - 1;
			float k2 = 1 - b_power_2;
			p2.x = (k1 * p1.x - 2 * b * p1.y - 2 * c) / (1 + b_power_2);
			p2.y = (k2 * p1.y - 2 * b * p1.x - 2 * b * c) / (1 + b_power_2);
		}

		/**
		 * Mirrors p1 across the line through basePoint and nonBasePoint: the intercept is taken at
		 * their midpoint, which lies on that line, with the segment's own slope.
		 */
		public static void calculateSymmetryPoint(PointF basePoint,
				PointF nonBasePoint, PointF p1, PointF p2) {
			float slope = calculateLineSlope(basePoint, nonBasePoint);
			PointF midP1P2 = new PointF();
			calculateMidPoint(basePoint, nonBasePoint, midP1P2);
			float b = calculateLineB(midP1P2, slope);
			calculateSymmetryPoint(slope, b, p1, p2);
		}

		public static void calculateMidPoint(PointF p1, PointF p2, PointF p) {
			p.x = (p1.x + p2.x) / 2;
			p.y = (p1.y + p2.y) / 2;
		}

		/**
		 * Euclidean distance truncated to an int, so callers compare whole pixels.
		 */
		public static int calculateTwoPointDistance(PointF p1, PointF p2) {
			return (int) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
					* (p1.y - p2.y));
		}

		/**
		 * Solves the line for x at p.y and truncates the result toward zero before storing it.
		 */
		public static void calculateXFromY(float slope, float b, PointF p) {
			p.x = (int) ((p.y - b) / slope);
		}

		/**
		 * Solves the line for y at p.x, truncated the same way as calculateXFromY.
		 */
		public static void calculateYFromX(float slope, float b, PointF p) {
			p.y = (int) (p.x * slope + b);
		}

		/**
		 * Negative reciprocal, the slope of a perpendicular line; slope 2 gives -0.5.
		 */
		public static float calculateVerticalLineSlope(float slope) {
			return -(1 / slope);
		}

		/**
		 * Rise over run; equal x values give an infinite slope, or NaN when the points coincide.
		 */
		public static float calculateLineSlope(PointF p1, PointF p2) {
			return (p1.y - p2.y) / (p1.x - p2.x);
		}

		public static float calculateLineB(PointF p, float slope) {
			return Float.isInfinite(slope) ? Float.POSITIVE_INFINITY : p.y
					- (p.x * slope);
		}

		/**
		 * Distance between two parallel lines, |b1 - b2| / sqrt(1 + slope^2); vertical lines carry
		 * no usable intercept, so the x gap between one point on each is used. Slope 1 with
		 * intercepts 0 and 2 gives 2 / 1.414 = 1.414.
		 */
		public static float calculateLineDistance(float slope, PointF p1,
				float b1, PointF p2, float b2) {
			return Float.isInfinite(slope) ? Math.abs(p1.x - p2.x)
					: (float) (Math.abs(b1 - b2) / Math.sqrt(1 + slope * slope));
		}

		public static void calculateIntersection(PointF p1, float k1, float b1,
				PointF p2, float k2, float b2, PointF target) {
			boolean isInfinite_k1 = Float.isInfinite(k1);
			boolean isInfinite_k2 = Float.isInfinite(k2);
			if (k1 == k2 || (isInfinite_k1 && isInfinite_k2)) {
				return;
			} else if (isInfinite_k1 && !isInfinite_k2) {
				if (p1 != null) {
					target.x = p1.x;
					calculateYFromX(k2, b2, target);
				}
			} else if (!isInfinite_k1 && isInfinite_k2) {
				if (p2 != null) {
					target.x = p2.x;
					calculateYFromX(k1, b1, target);
				}
			} else {
				target.x = (b2 - b1) / (k1 - k2);
				target.y = target.x * k1 + b1;
			}
		}
	}

	/**
	 * onWillTurn can veto a turn before any geometry is set up; onTurned receives the new current
	 * page after the swap and onNotTurned the unchanged one, both with the direction of the
	 * starting corner.
	 */
	public interface TurnListener {
		void onInit(View curr);

		boolean onWillTurn(View curr, View next, boolean willTurnNext);

		void onTurned(View curr, boolean turnedNext);

		void onNotTurned(View curr, boolean turnedNext);

		/**
		 * Called twice by setTurnListener, once per page frame, so each call must return a view
		 * that has no parent yet, or adding it to the frame throws.
		 */
		View getTurnView();
	}

	private TurnListener mTurnListener;

	private int mTouchState = TOUCH_STATE_REST;

	private Scroller mScroller;

	private GestureDetector mDetector;

	/**
	 * True while the Scroller rather than the finger moves C; turn() then takes coordinates as
	 * already in the shared frame and skips clamping, and calculatePoints skips its spine
	 * adjustment.
	 */
	private boolean mAutoScrolling;

	/**
	 * Read by isTurning(), isTurnNext() and every geometry branch; turnOver() clears it only after
	 * notifying the listener.
	 */
	private int mStartCorner = INVALID_VALUE;

	private View.OnClickListener mClickListener;

	private int mBgColor;

	/**
	 * Width of the edge bands, a quarter of each dimension, inside which a touch may start a turn.
	 */
	private int mEffectiveDistanceX;

	private int mEffectiveDistanceY;

	/**
	 * Length of the view diagonal, used as the length of the shadow strips.
	 */
	private int mShadowHeight;

	/**
	 * Limits on C's vertical distance from the peak row: the full height and a tenth of it. C
	 * within mMinCornerHeight of the peak by straight-line distance also ends the turn in
	 * calculatePoints.
	 */
	private int mMaxCornerHeight;

	private int mMinCornerHeight;

	private PointF A = new PointF();

	/**
	 * B and D are where the fold line crosses the two page edges meeting at mPeakPoint; which of
	 * them lies on the right edge depends on the corner group.
	 */
	private PointF B = new PointF();

	/**
	 * The dragged corner in the shared frame, written by turn() and sometimes moved again by
	 * calculatePoints().
	 */
	private PointF C = new PointF();

	private PointF D = new PointF();

	/**
	 * B1 and B3 lie on B's edge on the parallels 20% and 40% of the way from the fold toward C; B2
	 * and B4 are where those parallels cut the flap edge C-B. The D points repeat this on D's
	 * edge, and the midpoints are curve ends.
	 */
	private PointF B1 = new PointF();

	private PointF B2 = new PointF();

	private PointF B3 = new PointF();

	private PointF B4 = new PointF();

	private PointF mMidB1B2 = new PointF();

	private PointF mMidB3B4 = new PointF();

	private PointF D1 = new PointF();

	private PointF D2 = new PointF();

	private PointF D3 = new PointF();

	private PointF D4 = new PointF();

	private PointF mMidD1D2 = new PointF();

	private PointF mMidD3D4 = new PointF();

	/**
	 * The lifted corner in the shared frame, at (mWidth, 0) or (mWidth, mHeight); a snap-back
	 * returns C here.
	 */
	private PointF mPeakPoint = new PointF();

	/**
	 * The left-edge corner in the same row as mPeakPoint; turn() keeps C within mWidth of it, and
	 * the flap rotates around it.
	 */
	private PointF mFlipStartPoint = new PointF();

	private int mWidth = 0;

	private int mHeight = 0;

	/**
	 * Rotation of the flap and edge shadows, twice mShadowRotateRadian, which calculatePoints
	 * derives from the fold line's angle.
	 */
	private float mRotateRadian = 0.0f;

	private float mShadowRotateRadian = 0.0f;

	/**
	 * Fraction of the gap between the fold line and C's parallel used as the spacing d of the
	 * curve lines B1D1 and B3D3.
	 */
	private float mShortRatio = 0.2f;

	private GradientDrawable mBottomShadowDrawable;

	private GradientDrawable mUpEdgeShadowDrawable;

	private GradientDrawable mBelowEdgeShadowDrawable;

	/**
	 * Thickness in pixels of the two edge shadows and of the bevel cut at their ends.
	 */
	private int mEdgeShadowWidth = 40;

	private Matrix mUpEdgeShadowMatrix = new Matrix();

	private Path mUpEdgeShadowPath = new Path();

	private Matrix mBelowEdgeShadowMatrix = new Matrix();

	private Path mBelowEdgeShadowPath = new Path();

	private Matrix mBottomShadowMatrix = new Matrix();

	/**
	 * Identity for right corners and a 180-degree turn about the centre for left corners, mapping
	 * the shared frame onto the touched screen corner.
	 */
	private Matrix mCanvasMatrix = new Matrix();

	private Path mBgAreaPath = new Path();

	private Matrix mBgAreaMatrix = new Matrix();

	private Path mNextAreaPath = new Path();

	/**
	 * Visible rectangle refreshed in every dispatchDraw and reused by drawCurrentBack and
	 * getBackMatrix.
	 */
	private Rect mDrawingRect = new Rect();

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return PageTurner.this.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return PageTurner.this.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return PageTurner.this.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return PageTurner.this.onSingleTapUp(e);
		}
	};

	public PageTurner(Context context) {
		super(context);

		init(context);
	}

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public PageTurner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * The linear interpolator makes an auto-turn move C at constant speed; the two page frames
	 * exist before any listener can fill them.
	 */
	private void init(Context context) {
		mScroller = new Scroller(context, new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				return input;
			}
		});
		mDetector = new GestureDetector(mGestureListener);

		addPage();
	}

	/**
	 * Adds the two full-size page frames; turnOver reorders these frames rather than moving their
	 * contents.
	 */
	private void addPage() {
		Context context = getContext();
		for (int i = 0; i < 2; i++) {
			FrameLayout page = new FrameLayout(context);
			page.setDrawingCacheEnabled(true);
			page.setWillNotDraw(true);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Stacks every child at the padding origin at its measured size, so both pages share one area
	 * and only drawing decides which shows.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();

		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			child.layout(paddingLeft, paddingTop,
					paddingLeft + child.getMeasuredWidth(), paddingTop
							+ child.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// Derived sizes change only with the measured size; a 600 x 800 view gives edge bands 150
		// and 200, shadow length 1000 and corner limits 800 and 80.
		if ((mWidth != w) || (mHeight != h)) {
			mWidth = w;
			mHeight = h;
			mEffectiveDistanceX = mWidth / 4;
			mEffectiveDistanceY = mHeight / 4;
			mShadowHeight = (int) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
			mMaxCornerHeight = mHeight;
			mMinCornerHeight = mMaxCornerHeight / 10;
		}
	}

	/**
	 * Keeps the listener here without calling the View implementation; onSingleTapUp calls it for
	 * taps that neither start a turn nor fall during one.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Replaces what both frames hold with two views from getTurnView, then reports the current
	 * page through onInit; null leaves both frames empty. initToTurn and turnOver call the
	 * listener directly, so one must be set before touches can start a turn.
	 */
	public void setTurnListener(TurnListener l) {
		mTurnListener = l;

		FrameLayout curr = (FrameLayout) getChildAt(0);
		FrameLayout next = (FrameLayout) getChildAt(1);
		curr.removeAllViews();
		next.removeAllViews();
		if (l != null) {
			curr.addView(l.getTurnView(), new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			next.addView(l.getTurnView(), new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			l.onInit(getCurrentPage());
		}
	}

	public void setBgColor(int color) {
		mBgColor = color;
	}

	/**
	 * Ends any turn or auto-turn as not turned; onNotTurned fires only if a turn was in progress.
	 */
	public void forceStop() {
		turnOver(false);
	}

	/**
	 * After a completed turn this is the view that was previously shown as next.
	 */
	public View getCurrentPage() {
		FrameLayout curr = (FrameLayout) getChildAt(0);
		return curr.getChildAt(0);
	}

	/**
	 * The view in frame 1, drawn inside the uncovered area during a turn.
	 */
	public View getNextPage() {
		FrameLayout next = (FrameLayout) getChildAt(1);
		return next.getChildAt(0);
	}

	private boolean isTurning() {
		return mStartCorner != INVALID_VALUE;
	}

	/**
	 * Starts only when no turn is active and the touch passes initToTurn, then places C at the
	 * touch so the first frame already shows the curl.
	 */
	private boolean beginToTurn(int x, int y) {
		if (!isTurning() && initToTurn(x, y)) {
			turn(x, y);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finger input is mapped into the shared frame and clamped; Scroller input is already in that
	 * frame. If calculatePoints rejects C the turn ends as not turned, which is also how a
	 * snap-back finishes once C nears the peak.
	 */
	private void turn(float x, float y) {
		if (mStartCorner == INVALID_VALUE) {
			return;
		}

		C.x = x;
		C.y = y;

		if (!mAutoScrolling) {
			toNewCoordinate(C);

			if (C.x < 0) {
				C.x = 0;
			} else if (C.x > mWidth) {
				C.x = mWidth;
			}

			if (C.y < 0) {
				C.y = 0;
			} else if (C.y > mHeight) {
				C.y = mHeight;
			}

			// Keeps C at least mMinCornerHeight from the peak row; with height 800, minimum 80 and
			// the peak at y 800, C.y 760 becomes 720.
			float d = Math.abs(C.y - mPeakPoint.y);
			if (d > mMaxCornerHeight) {
				C.y = Math.abs(mMaxCornerHeight - mPeakPoint.y);
			} else if (d < mMinCornerHeight) {
				C.y = Math.abs(mMinCornerHeight - mPeakPoint.y);
			}

			// Pulls C back onto the circle of radius mWidth around mFlipStartPoint. Width 600,
			// start (0, 0), C (600, 300): distance 670, angle 0.464, C becomes (537, 268); the y
			// step's sign points from the start row into the page.
			if (Calculator.calculateTwoPointDistance(C, mFlipStartPoint) > mWidth) {
				double slo = Math.atan2(Math.abs(C.y - mFlipStartPoint.y),
						Math.abs(C.x - mFlipStartPoint.x));
				C.x = mFlipStartPoint.x + (float) (mWidth * Math.cos(slo));
				if ((mStartCorner == START_CORNER_RIGHT_BOTTOM)
						|| (mStartCorner == START_CORNER_LEFT_TOP)) {
					C.y = mFlipStartPoint.y + (float) (mWidth * Math.sin(slo));
				} else {
					C.y = mFlipStartPoint.y - (float) (mWidth * Math.sin(slo));
				}
			}
		}

		if (calculatePoints()) {
			invalidate();
		} else {
			turnOver(false);
		}
	}

	/**
	 * Animates C from its shared-frame position by getScrollDistance's travel while dispatchDraw
	 * pulls each step; no travel ends the turn at once as not turned.
	 */
	private void beginToAutoTurn(int x, int y, int velocityX) {
		int[] distances = getScrollDistance(x, y, velocityX);
		if ((distances == null) || (distances.length != 3)) {
			mAutoScrolling = false;
			turnOver(false);
		} else {
			mAutoScrolling = true;
			mScroller.startScroll((int) C.x, (int) C.y, distances[0],
					distances[1], distances[2]);
			invalidate();
		}
	}

	/**
	 * For a completed turn child 0 is detached and re-attached at the end, INVALID_VALUE meaning
	 * append, so the old next page becomes child 0. The listener runs before mStartCorner is
	 * cleared so isTurnNext still reports the direction.
	 */
	private void turnOver(boolean turned) {
		mAutoScrolling = false;
		if (!mScroller.isFinished()) {
			mScroller.forceFinished(true);
		}

		if (turned) {
			View currentPage = getChildAt(0);
			detachViewFromParent(0);
			attachViewToParent(currentPage, INVALID_VALUE,
					currentPage.getLayoutParams());
			mTurnListener.onTurned(getCurrentPage(), isTurnNext());
		} else {
			if (mStartCorner != INVALID_VALUE) {
				mTurnListener.onNotTurned(getCurrentPage(), isTurnNext());
			}
		}
		mStartCorner = INVALID_VALUE;

		invalidate();
	}

	/**
	 * Right corners count as turning to the next page; callbacks receive this as willTurnNext or
	 * turnedNext.
	 */
	private boolean isTurnNext() {
		return (mStartCorner == START_CORNER_RIGHT_BOTTOM)
				|| (mStartCorner == START_CORNER_RIGHT_TOP);
	}

	/**
	 * Left corners turn on a fling faster than SNAP_VELOCITY to the right or a slower release
	 * right of half the width; right corners mirror this. A turn sends C to x = -mWidth with y
	 * unchanged, otherwise C returns to the peak. Width 600 and C.x 400 give dx -1000 and 416 ms;
	 * no travel returns null.
	 */
	private int[] getScrollDistance(int x, int y, int velocityX) {
		int dx = 0;
		int dy = 0;
		int cx = (int) C.x;
		int cy = (int) C.y;
		switch (mStartCorner) {
		case START_CORNER_LEFT_BOTTOM: {
			boolean turnPage = false;
			if (velocityX > SNAP_VELOCITY) {
				turnPage = true;
			} else if (velocityX >= -SNAP_VELOCITY) {
				if (x > mWidth / 2) {
					turnPage = true;
				}
			}
			if (turnPage) {
				dx = -cx - mWidth;
				dy = 0;
			} else {
				dx = (int) mPeakPoint.x - cx;
				dy = (int) mPeakPoint.y - cy;
			}
			break;
		}

		case START_CORNER_LEFT_TOP: {
			boolean turnPage = false;
			if (velocityX > SNAP_VELOCITY) {
				turnPage = true;
			} else if (velocityX >= -SNAP_VELOCITY) {
				if (x > mWidth / 2) {
					turnPage = true;
				}
			}
			if (turnPage) {
				dx = -cx - mWidth;
				dy = 0;
			} else {
				dx = (int) mPeakPoint.x - cx;
				dy = (int) mPeakPoint.y - cy;
			}
		}
			break;

		case START_CORNER_RIGHT_TOP: {
			boolean turnPage = false;
			if (velocityX < -SNAP_VELOCITY) {
				turnPage = true;
			} else if (velocityX <= SNAP_VELOCITY) {
				if (x < mWidth / 2) {
					turnPage = true;
				}
			}
			if (turnPage) {
				dx = -cx - mWidth;
				dy = 0;
			} else {
				dx = (int) mPeakPoint.x - cx;
				dy = (int) mPeakPoint.y - cy;
			}
		}
			break;

		case START_CORNER_RIGHT_BOTTOM: {
			boolean turnPage = false;
			if (velocityX < -SNAP_VELOCITY) {
				turnPage = true;
			} else if (velocityX <= SNAP_VELOCITY) {
				if (x < mWidth / 2) {
					turnPage = true;
				}
			}
			if (turnPage) {
				dx = -cx - mWidth;
				dy = 0;
			} else {
				dx = (int) mPeakPoint.x - cx;
				dy = (int) mPeakPoint.y - cy;
			}
		}
			break;
		default:
			break;
		}
		if ((dx == 0) && (dy == 0)) {
			return null;
		}
		int[] array = new int[3];
		array[0] = dx;
		array[1] = dy;
		array[2] = Math
				.abs((int) (((float) dx / (mWidth * 2)) * SNAP_DURATION));
		return array;
	}

	/**
	 * A touch must lie in an edge band: in a 600 x 800 view, x <= 150, x >= 450, y <= 200 or y >=
	 * 600. Its quadrant picks the corner, the listener may veto, and only then are the peak, start
	 * point, canvas rotation and shadows prepared.
	 */
	private boolean initToTurn(int x, int y) {
		int w = mWidth;
		int h = mHeight;
		if ((x <= mEffectiveDistanceX) || (x >= w - mEffectiveDistanceX)
				|| (y <= mEffectiveDistanceY) || (y >= h - mEffectiveDistanceY)) {
			int wdiv2 = w / 2;
			int hdiv2 = h / 2;
			boolean isTop = (y < hdiv2);
			boolean isLeft = (x < wdiv2);
			if (isTop && isLeft) {
				mStartCorner = START_CORNER_LEFT_TOP;
			} else if (isTop && (!isLeft)) {
				mStartCorner = START_CORNER_RIGHT_TOP;
			} else if ((!isTop) && isLeft) {
				mStartCorner = START_CORNER_LEFT_BOTTOM;
			} else {
				mStartCorner = START_CORNER_RIGHT_BOTTOM;
			}

			if (!mTurnListener.onWillTurn(getCurrentPage(), getNextPage(),
					isTurnNext())) {
				mStartCorner = INVALID_VALUE;
				return false;
			}

			// Bottom-left and top-right corners lift (mWidth, mHeight) in the shared frame; the
			// other two lift (mWidth, 0).
			switch (mStartCorner) {
			case START_CORNER_LEFT_BOTTOM:
			case START_CORNER_RIGHT_TOP:
				mFlipStartPoint.x = 0;
				mFlipStartPoint.y = mHeight;
				mPeakPoint.x = mWidth;
				mPeakPoint.y = mHeight;
				break;

			case START_CORNER_LEFT_TOP:
			case START_CORNER_RIGHT_BOTTOM:
				mFlipStartPoint.x = 0;
				mFlipStartPoint.y = 0;
				mPeakPoint.x = mWidth;
				mPeakPoint.y = 0;
				break;
			default:
				break;
			}

			initCanvas();
			initShadow();

			return true;
		} else {
			mStartCorner = INVALID_VALUE;

			return false;
		}
	}

	private void initCanvas() {
		mCanvasMatrix.reset();
		switch (mStartCorner) {
		case START_CORNER_LEFT_TOP:
		case START_CORNER_LEFT_BOTTOM:
			mCanvasMatrix.postRotate(-180, mWidth / 2, mHeight / 2);
			break;
		default:
			break;
		}
	}


	/**
	 * Builds fresh gradient drawables for each turn: the bottom shadow is dark in the middle and
	 * transparent on both sides, and the edge shadows run dark to transparent in orientations set
	 * by the corner group.
	 */
	private void initShadow() {
		mBottomShadowDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
						Color.TRANSPARENT, SHADOW_DARK_COLOR,
						Color.TRANSPARENT });
		mBottomShadowDrawable.setShape(GradientDrawable.RECTANGLE);
		mBottomShadowDrawable.setGradientRadius((float) (Math.sqrt(2) * 60));

		switch (mStartCorner) {
		case START_CORNER_LEFT_TOP:
		case START_CORNER_RIGHT_BOTTOM:
			mUpEdgeShadowDrawable = new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
							SHADOW_DARK_COLOR, Color.TRANSPARENT });
			mBelowEdgeShadowDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							SHADOW_DARK_COLOR, Color.TRANSPARENT });
			break;

		case START_CORNER_LEFT_BOTTOM:
		case START_CORNER_RIGHT_TOP:
			mUpEdgeShadowDrawable = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							SHADOW_DARK_COLOR, Color.TRANSPARENT });
			mBelowEdgeShadowDrawable = new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
							SHADOW_DARK_COLOR, Color.TRANSPARENT });
			break;

		default:
			break;
		}

		mUpEdgeShadowDrawable.setShape(GradientDrawable.RECTANGLE);
		mUpEdgeShadowDrawable.setGradientRadius((float) (Math.sqrt(2) * 60));
		mBelowEdgeShadowDrawable.setShape(GradientDrawable.RECTANGLE);
		mBelowEdgeShadowDrawable
				.setGradientRadius((float) (Math.sqrt(2) * 60));
	}

	private void toStaticCoordinate(PointF p) {
	}

	/**
	 * Left corners mirror x, right corners flip y. Drawing flips y again, and for left corners
	 * mCanvasMatrix rotates 180 degrees, so each mapping cancels out on screen.
	 */
	private void toNewCoordinate(PointF p) {
		switch (mStartCorner) {
		case START_CORNER_LEFT_TOP:
			p.x = mWidth - p.x;
			break;

		case START_CORNER_LEFT_BOTTOM:
			p.x = mWidth - p.x;
			break;

		case START_CORNER_RIGHT_TOP:
			p.y = mHeight - p.y;
			break;

		case START_CORNER_RIGHT_BOTTOM:
			p.y = mHeight - p.y;
			break;
		default:
			break;
		}
	}

	// Derives the fold line, the curl control points and the shadow
	// geometry from the dragged corner C.
	private boolean calculatePoints() {
		// C this close to the peak gives no usable fold, so the caller ends the turn.
		if (Calculator.calculateTwoPointDistance(C, mPeakPoint) < mMinCornerHeight) {
			return false;
		}

		// The fold line BD is the perpendicular bisector of C and the peak: negative reciprocal
		// slope, through their midpoint.
		float slope_CPeak = Calculator.calculateLineSlope(C, mPeakPoint);
		float slope_BD = Calculator.calculateVerticalLineSlope(slope_CPeak);
		PointF mid_CH = new PointF();
		Calculator.calculateMidPoint(C, mPeakPoint, mid_CH);
		float b_BD = Calculator.calculateLineB(mid_CH, slope_BD);
		float b_CPeak = Calculator.calculateLineB(mPeakPoint, slope_CPeak);
		float b_C_with_slope_BD = Calculator.calculateLineB(C, slope_BD);
		// d is a fifth of the intercept gap between BD and C's parallel; B1D1 sits d and B3D3 2d
		// from BD, each branch shifting toward C, since C lies between the fold and the far side
		// from the peak row.
		float d = Math.abs(b_BD - b_C_with_slope_BD) * mShortRatio;
		float b_B1D1;
		float b_B3D3;
		int bottomShadowWidth;
		// Peak at (mWidth, mHeight): B lies on the row y = mHeight and D on the right edge.
		if ((mStartCorner != START_CORNER_RIGHT_BOTTOM)
				&& (mStartCorner != START_CORNER_LEFT_TOP)) {
			b_B1D1 = b_BD - d;
			if (!mAutoScrolling) {
				// During a drag, if B3D3 would pass the parallel through mFlipStartPoint, whose
				// intercept is mHeight, C slides along the C-peak line until its parallel sits 1.5
				// times |b_BD - mHeight| below mHeight, and the fold is rebuilt; mHeight 800 and
				// b_BD 700 give 650.
				if (b_B1D1 - d < mHeight) {
					b_C_with_slope_BD = mHeight - Math
							.abs(3 * ((b_BD - mHeight) / 2));
					Calculator.calculateIntersection(null, slope_BD,
							b_C_with_slope_BD, null, slope_CPeak, b_CPeak, C);
					Calculator.calculateMidPoint(C, mPeakPoint, mid_CH);
					b_BD = Calculator.calculateLineB(mid_CH, slope_BD);
					d = Math.abs(b_BD - b_C_with_slope_BD) * mShortRatio;
					b_B1D1 = b_BD - d;
				}
			}
			// The flap is a reflection across the fold, so it rotates by twice the shadow angle.
			mShadowRotateRadian = -(float) (Math.PI / 2 + Math
					.atan(slope_BD));
			mRotateRadian = 2 * mShadowRotateRadian;
			B.y = mHeight;
			Calculator.calculateXFromY(slope_BD, b_BD, B);
			D.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_BD, D);

			// Lines C-B and C-D are the flap's folded edges; B2, B4, D2 and D4 are where the curve
			// lines cut them.
			float slope_CB = Calculator.calculateLineSlope(C, B);
			float b_CB = Calculator.calculateLineB(B, slope_CB);
			float slope_CD = Calculator.calculateLineSlope(C, D);
			float b_CD = Calculator.calculateLineB(D, slope_CD);

			B1.y = mHeight;
			Calculator.calculateXFromY(slope_BD, b_B1D1, B1);
			Calculator.calculateIntersection(B1, slope_BD, b_B1D1, C,
					slope_CB, b_CB, B2);
			Calculator.calculateMidPoint(B1, B2, mMidB1B2);
			b_B3D3 = b_B1D1 - d;
			B3.y = mHeight;
			Calculator.calculateXFromY(slope_BD, b_B3D3, B3);
			Calculator.calculateIntersection(B3, slope_BD, b_B3D3, C,
					slope_CB, b_CB, B4);
			Calculator.calculateMidPoint(B3, B4, mMidB3B4);

			D1.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_B1D1, D1);
			Calculator.calculateIntersection(D1, slope_BD, b_B1D1, C,
					slope_CD, b_CD, D2);
			Calculator.calculateMidPoint(D1, D2, mMidD1D2);
			D3.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_B3D3, D3);
			Calculator.calculateIntersection(D3, slope_BD, b_B3D3, C,
					slope_CD, b_CD, D4);
			Calculator.calculateMidPoint(D3, D4, mMidD3D4);

			// Width is 1.5 times the perpendicular distance from BD to B3D3, 3d / sqrt(1 +
			// slope^2); d 50 with slope -1 gives 106.
			bottomShadowWidth = (int) (1.5f * Calculator.calculateLineDistance(
					slope_BD, D, b_BD, D3, b_B3D3));
		} else {
			// Peak at (mWidth, 0): D moves to the row y = 0, B to the right edge, and the curve
			// lines reach C by adding d.
			b_B1D1 = b_BD + d;
			if (!mAutoScrolling) {
				// Same adjustment against the parallel through (0, 0), intercept 0: C's parallel
				// is placed at 1.5 times |b_BD|.
				if (b_B1D1 > -d) {
					b_C_with_slope_BD = Math.abs(3 * (b_BD / 2));
					Calculator.calculateIntersection(null, slope_BD,
							b_C_with_slope_BD, null, slope_CPeak, b_CPeak, C);
					Calculator.calculateMidPoint(C, mPeakPoint, mid_CH);
					b_BD = Calculator.calculateLineB(mid_CH, slope_BD);
					d = Math.abs(b_BD - b_C_with_slope_BD) * mShortRatio;
					b_B1D1 = b_BD + d;
				}
			}
			mShadowRotateRadian = (float) (Math.PI / 2 - Math.atan(slope_BD));
			mRotateRadian = 2 * mShadowRotateRadian;
			D.y = 0;
			Calculator.calculateXFromY(slope_BD, b_BD, D);
			B.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_BD, B);

			float slope_CD = Calculator.calculateLineSlope(C, D);
			float b_CD = Calculator.calculateLineB(D, slope_CD);
			float slope_CB = Calculator.calculateLineSlope(C, B);
			float b_CB = Calculator.calculateLineB(B, slope_CB);

			D1.y = 0;
			Calculator.calculateXFromY(slope_BD, b_B1D1, D1);
			Calculator.calculateIntersection(D1, slope_BD, b_B1D1, C,
					slope_CD, b_CD, D2);
			Calculator.calculateMidPoint(D1, D2, mMidD1D2);

			b_B3D3 = b_B1D1 + d;
			D3.y = 0;
			Calculator.calculateXFromY(slope_BD, b_B3D3, D3);
			Calculator.calculateIntersection(D3, slope_BD, b_B3D3, C,
					slope_CD, b_CD, D4);
			Calculator.calculateMidPoint(D3, D4, mMidD3D4);

			B1.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_B1D1, B1);
			Calculator.calculateIntersection(B1, slope_BD, b_B1D1, C,
					slope_CB, b_CB, B2);
			Calculator.calculateMidPoint(B1, B2, mMidB1B2);

			B3.x = mWidth;
			Calculator.calculateYFromX(slope_BD, b_B3D3, B3);
			Calculator.calculateIntersection(B3, slope_BD, b_B3D3, C,
					slope_CB, b_CB, B4);
			Calculator.calculateMidPoint(B3, B4, mMidB3B4);

			bottomShadowWidth = (int) (1.5f * Calculator.calculateLineDistance(
					slope_BD, D, b_BD, D3, b_B3D3));
		}


		// All three read the points computed above, so they must follow them.
		calculateShadow(bottomShadowWidth);

		calculateNextArea();

		calculateBgArea();

		return true;
	}

	/**
	 * Each drawable gets upright bounds; a matrix rotates it about a pivot and moves the pivot
	 * onto its anchor: the bottom shadow onto D1 or B1 on the peak's row, the edge shadows onto C.
	 * The edge paths cut a bevel of mEdgeShadowWidth at the end near the pivot.
	 */
	private void calculateShadow(int bottomShadowWidth) {
		mBottomShadowMatrix.reset();
		mUpEdgeShadowMatrix.reset();
		mUpEdgeShadowPath.reset();
		mBelowEdgeShadowMatrix.reset();
		mBelowEdgeShadowPath.reset();

		if ((mStartCorner == START_CORNER_RIGHT_BOTTOM)
				|| (mStartCorner == START_CORNER_LEFT_TOP)) {
			mBottomShadowDrawable.setBounds(0, mHeight - mShadowHeight,
					bottomShadowWidth, mHeight + bottomShadowWidth);
			mBottomShadowMatrix.postRotate(
					(float) Math.toDegrees(mShadowRotateRadian), bottomShadowWidth / 2, mHeight);
			mBottomShadowMatrix
					.postTranslate(D1.x - bottomShadowWidth / 2, 0);

			mUpEdgeShadowDrawable.setBounds(0, mHeight - mShadowHeight,
					mEdgeShadowWidth, mHeight - ((int) C.y - mEdgeShadowWidth));
			Rect upEdgeShadowRect = mUpEdgeShadowDrawable.getBounds();
			float edgeRotateX = upEdgeShadowRect.centerX();
			float edgeRotateY = upEdgeShadowRect.bottom - mEdgeShadowWidth / 2;
			mUpEdgeShadowMatrix.postRotate(
					(float) Math.toDegrees(mRotateRadian), edgeRotateX,
					edgeRotateY);
			mUpEdgeShadowMatrix
					.postTranslate(C.x - edgeRotateX, mHeight - C.y - edgeRotateY);
			mUpEdgeShadowPath.moveTo(upEdgeShadowRect.left,
					upEdgeShadowRect.top);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.right,
					upEdgeShadowRect.top);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.right,
					upEdgeShadowRect.bottom - mEdgeShadowWidth);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.left,
					upEdgeShadowRect.bottom);
			mUpEdgeShadowPath.close();

			mBelowEdgeShadowDrawable.setBounds(mEdgeShadowWidth,
					mHeight - (int) C.y, mShadowHeight, mHeight
							- (int) (C.y - mEdgeShadowWidth));
			Rect belowEdgeShadowRect = mBelowEdgeShadowDrawable.getBounds();
			edgeRotateX = belowEdgeShadowRect.left + mEdgeShadowWidth / 2;
			edgeRotateY = belowEdgeShadowRect.centerY();
			mBelowEdgeShadowMatrix.postRotate(
					(float) Math.toDegrees(mRotateRadian), edgeRotateX,
					edgeRotateY);
			mBelowEdgeShadowMatrix
					.postTranslate(C.x - edgeRotateX, mHeight - C.y - edgeRotateY);
			mBelowEdgeShadowPath.moveTo(
					(int) (belowEdgeShadowRect.left + mEdgeShadowWidth),
					belowEdgeShadowRect.top);
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.right,
					belowEdgeShadowRect.top);
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.right,
					belowEdgeShadowRect.bottom);
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.left,
					belowEdgeShadowRect.bottom);
			mBelowEdgeShadowPath.close();
		} else {
			mBottomShadowDrawable.setBounds(0, -bottomShadowWidth,
					bottomShadowWidth, mShadowHeight);
			mBottomShadowMatrix.postRotate(
					(float) Math.toDegrees(mShadowRotateRadian), bottomShadowWidth / 2, 0);
			mBottomShadowMatrix
					.postTranslate(B1.x - bottomShadowWidth / 2, 0);

			mUpEdgeShadowDrawable.setBounds(-mEdgeShadowWidth, mHeight
					- (int) (C.y + mEdgeShadowWidth), mShadowHeight,
					(int) (mHeight - C.y));
			Rect upEdgeShadowRect = mUpEdgeShadowDrawable.getBounds();
			float edgeRotateX = upEdgeShadowRect.left + mEdgeShadowWidth / 2;
			float edgeRotateY = upEdgeShadowRect.centerY();
			mUpEdgeShadowMatrix.postRotate(
					(float) Math.toDegrees(mRotateRadian), edgeRotateX,
					edgeRotateY);
			mUpEdgeShadowMatrix
					.postTranslate(C.x - edgeRotateX, mHeight - C.y - edgeRotateY);
			mUpEdgeShadowPath.moveTo(upEdgeShadowRect.left,
					upEdgeShadowRect.top);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.right,
					upEdgeShadowRect.top);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.right,
					upEdgeShadowRect.bottom);
			mUpEdgeShadowPath.lineTo(upEdgeShadowRect.left
					+ mEdgeShadowWidth, upEdgeShadowRect.bottom);
			mUpEdgeShadowPath.close();

			mBelowEdgeShadowDrawable.setBounds(0, (int) (mHeight
					- (C.y + mEdgeShadowWidth)), mEdgeShadowWidth, mHeight
					- (int) (C.y - mShadowHeight));
			Rect belowEdgeShadowRect = mBelowEdgeShadowDrawable.getBounds();
			edgeRotateX = belowEdgeShadowRect.centerX();
			edgeRotateY = belowEdgeShadowRect.top + mEdgeShadowWidth / 2;
			mBelowEdgeShadowMatrix.postRotate(
					(float) Math.toDegrees(mRotateRadian), edgeRotateX,
					edgeRotateY);
			mBelowEdgeShadowMatrix
					.postTranslate(C.x - edgeRotateX, mHeight - C.y - edgeRotateY);
			mBelowEdgeShadowPath.moveTo(belowEdgeShadowRect.left,
					belowEdgeShadowRect.top);
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.right,
					(int) (belowEdgeShadowRect.top + mEdgeShadowWidth));
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.right,
					belowEdgeShadowRect.bottom);
			mBelowEdgeShadowPath.lineTo(belowEdgeShadowRect.left,
					belowEdgeShadowRect.bottom);
			mBelowEdgeShadowPath.close();
		}
	}

	/**
	 * Outlines the flap: from the B1-B2 midpoint a curve bent by B2 to B4, straight to C and D4, a
	 * curve bent by D2 to the D1-D2 midpoint. The matrix applies mCanvasMatrix, rotates by
	 * mRotateRadian about mFlipStartPoint and moves that point onto C.
	 */
	private void calculateBgArea() {
		mBgAreaPath.reset();
		mBgAreaMatrix.reset();

		mBgAreaPath.moveTo(mMidB1B2.x, mHeight - mMidB1B2.y);
		mBgAreaPath.quadTo(B2.x, mHeight - B2.y, B4.x, mHeight - B4.y);
		mBgAreaPath.lineTo(C.x, mHeight - C.y);
		mBgAreaPath.lineTo(D4.x, mHeight - D4.y);
		mBgAreaPath.quadTo(D2.x, mHeight - D2.y, mMidD1D2.x, mHeight
				- mMidD1D2.y);
		mBgAreaPath.lineTo(mMidB1B2.x, mHeight - mMidB1B2.y);
		mBgAreaMatrix.postConcat(mCanvasMatrix);
		mBgAreaMatrix.postRotate((float) Math.toDegrees(mRotateRadian),
				mFlipStartPoint.x, mHeight - mFlipStartPoint.y);
		mBgAreaMatrix.postTranslate(C.x - mFlipStartPoint.x,
				mFlipStartPoint.y - C.y);
	}

	/**
	 * Outlines the uncovered area where the next page shows: from B3 a curve bent by B1 to the
	 * B1-B2 midpoint, across to the D1-D2 midpoint, a curve bent by D1 to D3, then to the peak and
	 * back.
	 */
	private void calculateNextArea() {
		mNextAreaPath.reset();
		mNextAreaPath.moveTo(B3.x, mHeight - B3.y);
		mNextAreaPath.quadTo(B1.x, mHeight - B1.y, mMidB1B2.x, mHeight
				- mMidB1B2.y);
		mNextAreaPath.lineTo(mMidD1D2.x, mHeight - mMidD1D2.y);
		mNextAreaPath.quadTo(D1.x, mHeight - D1.y, D3.x, mHeight - D3.y);
		mNextAreaPath.lineTo(mPeakPoint.x, mHeight - mPeakPoint.y);
		mNextAreaPath.lineTo(B3.x, mHeight - B3.y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch during an auto-turn ends it at once, so the listener hears before the new
		// gesture starts: onTurned for a turn, onNotTurned for a snap back to the peak corner.
		if (mAutoScrolling) {
			turnOver(mScroller.getFinalX() != (int) mPeakPoint.x);
		}

		// The detector runs first so the gesture callbacks update the state before this switch
		// reads it.
		boolean ret = mDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// A drag released without fling or tap leaves ret false; the auto-turn then gets
			// velocity 0, so the release x alone decides.
			if (!ret && (mTouchState == TOUCH_STATE_MOVE)) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				beginToAutoTurn(x, y, 0);
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		default:
			break;
		}

		return ret;
	}

	/**
	 * Claiming ACTION_DOWN keeps the rest of the gesture coming to this view.
	 */
	private boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * A fling may start the turn itself when no scroll did; either way its speed goes to the
	 * auto-turn.
	 */
	private boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int x = (int) e2.getX();
		int y = (int) e2.getY();
		if ((mTouchState != TOUCH_STATE_MOVE) && beginToTurn(x, y)) {
			mTouchState = TOUCH_STATE_MOVE;
		}
		if (mTouchState == TOUCH_STATE_MOVE) {
			beginToAutoTurn(x, y, (int) velocityX);
		}
		return true;
	}

	/**
	 * Scrolls outside the edge bands keep retrying, so a drag that enters a band starts the turn
	 * there; later scrolls drag C.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		int x = (int) e2.getX();
		int y = (int) e2.getY();
		if (mTouchState == TOUCH_STATE_MOVE) {
			turn(x, y);
		} else {
			if (beginToTurn(x, y)) {
				mTouchState = TOUCH_STATE_MOVE;
			}
		}
		return true;
	}

	/**
	 * A tap in an edge band starts a turn and auto-turns it at +1000 for left corners or -1000 for
	 * right ones, beyond SNAP_VELOCITY, so getScrollDistance chooses to turn. Other taps reach the
	 * click listener unless a turn is running.
	 */
	public boolean onSingleTapUp(MotionEvent e) {

		int x = (int) e.getX();
		int y = (int) e.getY();
		boolean handled = true;

		if (beginToTurn(x, y)) {
			switch (mStartCorner) {
			case START_CORNER_LEFT_TOP:
			case START_CORNER_LEFT_BOTTOM:
				beginToAutoTurn(x, y, 1000);
				break;

			case START_CORNER_RIGHT_BOTTOM:
			case START_CORNER_RIGHT_TOP:
				beginToAutoTurn(x, y, -1000);
				break;
			default:
				break;
			}
		} else if (!isTurning()) {
			if (mClickListener != null) {
				mClickListener.onClick(this);
			} else {
				handled = false;
			}
		}

		return handled;
	}

	/**
	 * While turning the canvas gets mCanvasMatrix once for the geometry; drawing also steps the
	 * Scroller, and turn() invalidates, so the animation advances one step per frame until the
	 * Scroller finishes and the turn completes.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		canvas.save();
		getDrawingRect(mDrawingRect);
		canvas.clipRect(mDrawingRect);

		if (isTurning()) {
			canvas.concat(mCanvasMatrix);
			drawCurrent(canvas);
			drawCurrentBack(canvas);
			if (mAutoScrolling) {
				if (mScroller.computeScrollOffset()) {
					turn(mScroller.getCurrX(), mScroller.getCurrY());
				} else {
					turnOver(true);
				}
			}
		} else {
			drawChild(canvas, getChildAt(0), getDrawingTime());
		}

		canvas.restore();
	}

	/**
	 * Fills the flap with mBgColor, then in a layer at alpha 0x66 draws the background and current
	 * page, mirrored by getBackMatrix and placed by mBgAreaMatrix. The two restores close the
	 * layer and the clip, so the bottom shadow is not clipped to the flap.
	 */
	private void drawCurrentBack(Canvas canvas) {
		canvas.save();
		canvas.clipPath(mBgAreaPath);
		canvas.drawColor(mBgColor);
		Rect r = mDrawingRect;
		canvas.saveLayerAlpha(r.left, r.top, r.right, r.bottom, 0x66,
				Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		canvas.concat(mBgAreaMatrix);
		canvas.concat(getBackMatrix());
		Drawable bg = getBackground();
		if (bg != null) {
			bg.draw(canvas);
		}
		drawChild(canvas, getChildAt(0), getDrawingTime());
		canvas.restore();
		canvas.restore();

		canvas.save();
		canvas.concat(mBottomShadowMatrix);
		mBottomShadowDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * Maps each corner of the drawing rect to the other corner in its row, a horizontal mirror
	 * about the vertical centre line.
	 */
	private Matrix getBackMatrix() {
		Rect r = mDrawingRect;
		float[] src = new float[] { r.left, r.top, r.right, r.top, r.left,
				r.bottom, r.right, r.bottom };
		float[] dst = new float[] { r.right, r.top, r.left, r.top, r.right,
				r.bottom, r.left, r.bottom };

		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		return matrix;
	}

	/**
	 * The extra mCanvasMatrix around each page cancels the 180-degree rotation already on the
	 * canvas for left corners, so pages appear upright while the clip paths stay in the rotated
	 * frame.
	 */
	private void drawCurrent(Canvas canvas) {
		canvas.save();
		canvas.clipPath(mNextAreaPath);
		canvas.concat(mCanvasMatrix);
		drawChild(canvas, getChildAt(1), getDrawingTime());
		canvas.restore();

		canvas.save();
		canvas.clipPath(mNextAreaPath, Region.Op.DIFFERENCE);

		canvas.save();
		canvas.concat(mCanvasMatrix);
		drawChild(canvas, getChildAt(0), getDrawingTime());
		canvas.restore();

		canvas.save();
		canvas.concat(mUpEdgeShadowMatrix);
		canvas.clipPath(mUpEdgeShadowPath);
		mUpEdgeShadowDrawable.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.concat(mBelowEdgeShadowMatrix);
		canvas.clipPath(mBelowEdgeShadowPath);
		mBelowEdgeShadowDrawable.draw(canvas);
		canvas.restore();

		canvas.restore();
	}

	/**
	 * Writes the turn geometry to standard output.
	 */
	private void printPoint() {
		System.out.println("##############start###############");
		System.out.println("A:" + A.x + ", " + A.y);
		System.out.println("B:" + B.x + ", " + B.y);
		System.out.println("C:" + C.x + ", " + C.y);
		System.out.println("D:" + D.x + ", " + D.y);
		System.out.println("corner:" + mStartCorner);
		System.out.println("mShadowRotateRadian:" + mShadowRotateRadian);
		System.out.println("mRotateRadian:" + mRotateRadian);
		System.out.println("D1:" + D1.x + ", " + D1.y);
		System.out.println("D2:" + D2.x + ", " + D2.y);
		System.out.println("D3:" + D3.x + ", " + D3.y);
		System.out.println("D4:" + D4.x + ", " + D4.y);
		System.out.println("mMidD1D2:" + mMidD1D2.x + ", " + mMidD1D2.y);
		System.out.println("mMidD3D4:" + mMidD3D4.x + ", " + mMidD3D4.y);
		System.out.println("B1:" + B1.x + ", " + B1.y);
		System.out.println("B2:" + B2.x + ", " + B2.y);
		System.out.println("B3:" + B3.x + ", " + B3.y);
		System.out.println("B4:" + B4.x + ", " + B4.y);
		System.out.println("mMidB1B2:" + mMidB1B2.x + ", " + mMidB1B2.y);
		System.out.println("mMidB3B4:" + mMidB3B4.x + ", " + mMidB3B4.y);
		System.out.println("*************end***************");
	}
}
