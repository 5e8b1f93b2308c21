/*
 * Stacks a list of "floor" views inside one frame. Each floor is made tall enough to also cover
 * the one before it, and each gets a margin that shrinks toward the end of the list. Data goes in
 * through setFloorsValue. That method detaches the current floors into a reuse list, then uses a
 * FloorBinder to learn the count, create content for new floors and bind each floor. Drawing order
 * is reversed so the first floor is drawn last, on top.
 */
package com.netease.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Map;

public class FloorsView extends FrameLayout {

	private FloorBinder mFloorBinder;
	private Object mFloorsData;
	private boolean mDataChanged;
	private int mPadding;
	/**
	 * Floors detached by recycleFloorView, handed back out by getFloorView before any new floor is
	 * created.
	 */
	private ArrayList<FloorView> mFloorCache = new ArrayList<FloorView>();

	public FloorsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public FloorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FloorsView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Two density-independent pixels; at density 2 this is 4 px.
		mPadding = (int) (2*context.getResources().getDisplayMetrics().density);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Maps each draw request to the mirror child. With three children, the request for child 0
		// draws child 2, so child 0 ends up painted last, over the others.
		int orderIndex = getChildCount() - indexOfChild(child) - 1;
		child = getChildAt(orderIndex);
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (mDataChanged) {
			mDataChanged = false;
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setFloorBinder(FloorBinder floorBinder) {
		mFloorBinder = floorBinder;
	}
	
	public int getCount() {
		// No binder means no floors, whatever data has been set.
		return mFloorBinder == null ? 0 : mFloorBinder.getFloorCount(mFloorsData);
	}
	
	public void setFloorsValue(Map<String, Object> data) {
		mFloorsData = data;
		mDataChanged = true;
		
		//回收视图
		recycleFloorView();
		
		final int count = getCount();
		if (mFloorBinder != null && count > 0) {
			for (int i = 0; i < count; i++) {
				final FloorView floor = getFloorView(i);
				LayoutParams lParams = (LayoutParams) floor.getLayoutParams();
				// Only newly created floors lack params and are added normally. Reused ones
				// already carry params and are reattached without a new layout request.
				if (lParams == null) {
					lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lParams.gravity = Gravity.TOP | Gravity.CENTER;
					floor.setLayoutParams(lParams);
					addView(floor, i, lParams);
				} else {
					attachViewToParent(floor, i, lParams);
				}
				// Earlier floors get larger margins, capped at ten steps. With count 4 and 4 px
				// steps, floor 0 gets 12 px and floor 3 gets 0.
				int leftTopPadding = Math.min(count - i - 1, 10)* mPadding;
				lParams.leftMargin = leftTopPadding;
				lParams.rightMargin = leftTopPadding;
				lParams.topMargin = leftTopPadding;
				mFloorBinder.bindFloor(floor, i, mFloorsData, count);
			}
		}
	}
	
	private void recycleFloorView() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// The cast assumes every child is a FloorView, which holds while children come only
			// from setFloorsValue.
			mFloorCache.add((FloorView) getChildAt(i));
		}
		detachAllViewsFromParent();
	}
	
	private FloorView getFloorView(int position) {
		FloorView view = null;
		// Returns null for an index outside the binder's count.
		if (position >= 0 && position < getCount()) {
			if (mFloorCache.size() > 0) {
				view = mFloorCache.remove(0);
			}
			if (view == null) {
				view = new FloorView(getContext(), this);
				View content = mFloorBinder.createFloorContentView(mFloorsData);
				LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Content sits at the bottom, leaving the extra height added in onMeasure free at
				// the top for the earlier floor.
				lParams.gravity = Gravity.BOTTOM;
				view.addView(content, lParams);
			}
		}
		return view;
	}
	
	/**
	 * A frame that measures like a plain FrameLayout, then adds the measured height of the floor
	 * just before it. That floor has already been measured in the same pass, since the parent
	 * measures children in index order.
	 */
	private class FloorView extends FrameLayout {

		public FloorView(Context context, FloorsView floorsView) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int count = getChildCount();
            int maxHeight = 0;
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
            }
            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
            //留出前一个floor的空间
            int index = FloorsView.this.indexOfChild(this);
            if (index > 0) {
            	// Floor 0 has nothing before it and keeps only its own height.
            	maxHeight += FloorsView.this.getChildAt(index - 1).getMeasuredHeight();
            }
            setMeasuredDimension(maxWidth, maxHeight);
		}
		
	}
	
	/**
	 * Supplies the floor count, the content view for each new floor and the binding for each
	 * index; obj is the map passed to setFloorsValue.
	 */
	public interface FloorBinder {
		public View createFloorContentView(Object obj);
		public void bindFloor(ViewGroup container, int index, Object obj, int count);
		public int getFloorCount(Object obj);
	}
	
}
