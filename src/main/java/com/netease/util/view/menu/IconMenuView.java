/*
 * Shows a menu's visible items as a grid of equal-height rows, each cell an inflated text view
 * with its icon on top. initialize builds the child views and fills mRowItems. onMeasure and
 * onLayout then walk the children in the same order, row by row, using those counts, so initialize
 * must run before the view is measured; getMenuView does this. The counts in mRowItems always add
 * up to the child count. A click on an item runs its action through the menu; a click on the
 * "more" cell asks the menu to change form.
 */
package com.netease.util.view.menu;

import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.book.R;

/**
 * The icon form of the menu: a grid of icon+title items in up to maxRows rows of up to
 * maxItemsPerRow items. With more than maxItems visible items the last cell is a "more" item that
 * switches the menu to its expanded form.
 */
public class IconMenuView extends ViewGroup implements MenuView {

    /** Icons are drawn at this size, whatever their own size. **/
    private static final int ICON_SIZE_DIP = 32;

    private int mRowHeight;
    private int mMaxRows;
    private int mMaxItemsPerRow;
    private int mMaxItems;
    private Drawable mMoreIcon;
    private float mItemIconDisabledAlpha;
    private int mAnimations;
    private int mIconSize;
    /** number of item views in each row, top row first **/
    private int[] mRowItems = new int[0];

    public IconMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuView, 0, 0);
        // Disabled icons are drawn at this fraction of full opacity; with the default 0.8 the
        // alpha becomes 204 of 255.
        mItemIconDisabledAlpha = a.getFloat(R.styleable.MenuView_itemIconDisabledAlpha, 0.8f);
        mAnimations = a.getResourceId(R.styleable.MenuView_windowAnimationStyle, 0);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.IconMenuView, 0, 0);
        mRowHeight = a.getDimensionPixelSize(R.styleable.IconMenuView_rowHeight, 64);
        mMaxRows = a.getInt(R.styleable.IconMenuView_maxRows, 2);
        mMaxItemsPerRow = a.getInt(R.styleable.IconMenuView_maxItemsPerRow, 3);
        mMaxItems = a.getInt(R.styleable.IconMenuView_maxItems, 6);
        mMoreIcon = a.getDrawable(R.styleable.IconMenuView_moreIcon);
        a.recycle();
        // Converts the dip size to pixels, rounding to nearest: at density 1.5 this is 48.5,
        // giving 48.
        mIconSize = (int) (ICON_SIZE_DIP * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void initialize(final MenuBuilder menu) {
        removeAllViews();
        List<MenuItemImpl> items = menu.getVisibleItems();
        // One cell is given up to the "more" item only when the visible items exceed mMaxItems.
        // With 8 visible and a limit of 6, 5 items are shown plus "more", making 6 cells. With
        // exactly 6 visible, all 6 are shown and there is no "more" cell.
        int numShown = items.size() > mMaxItems ? mMaxItems - 1 : items.size();
        // The menu keeps this count so that getNonIconVisibleItems returns exactly the items left
        // out of the grid.
        menu.setNumIconItemsShown(numShown);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < numShown; i++) {
            final MenuItemImpl item = items.get(i);
            View view = createItemView(inflater, item.getTitle(), item.getIcon(), item.isEnabled());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flags 0 means an item without a sub menu closes the menu after running.
                    menu.performItemAction(item, 0);
                }
            });
            addView(view);
        }
        if (numShown < items.size()) {
            View more = createItemView(inflater, getContext().getText(R.string.more_item_label), mMoreIcon, true);
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.changeMenuMode();
                }
            });
            addView(more);
        }

        // Rows are filled as evenly as possible; the bottom rows take the leftover items.
        int numItems = getChildCount();
        // Rounds up to whole rows, then caps at mMaxRows. When the cap applies, rows hold more
        // than mMaxItemsPerRow items. With no items this gives 0 rows, and the loop below never
        // divides by zero.
        int numRows = Math.min((numItems + mMaxItemsPerRow - 1) / mMaxItemsPerRow, mMaxRows);
        mRowItems = new int[numRows];
        for (int r = 0; r < numRows; r++) {
            // The last numItems % numRows rows each get one extra item. Example: 5 items, 3 per
            // row, 2 rows gives a base of 2 and a remainder of 1, so only row 1 gets +1, making
            // [2, 3].
            mRowItems[r] = numItems / numRows + (r >= numRows - numItems % numRows ? 1 : 0);
        }
    }

    private View createItemView(LayoutInflater inflater, CharSequence title, Drawable icon, boolean enabled) {
        TextView view = (TextView) inflater.inflate(R.layout.icon_menu_item_layout, this, false);
        view.setText(title);
        if (icon != null) {
            // Drawable.mutate gives this drawable its own state, so the alpha does not change
            // other drawables loaded from the same resource.
            icon.mutate().setAlpha(enabled ? 255 : (int) (mItemIconDisabledAlpha * 255));
            // setCompoundDrawables draws using the bounds already set, so each icon is forced to
            // the square size here.
            icon.setBounds(0, 0, mIconSize, mIconSize);
            view.setCompoundDrawables(null, icon, null, null);
        }
        view.setEnabled(enabled);
        return view;
    }

    @Override
    public int getWindowAnimations() {
        return mAnimations;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int child = 0;
        for (int r = 0; r < mRowItems.length; r++) {
            // Integer division can leave up to mRowItems[r] - 1 pixels unused at the right edge.
            // For example, 320 / 3 = 106, which leaves 2 pixels.
            int itemWidth = innerWidth / mRowItems[r];
            for (int i = 0; i < mRowItems[r]; i++) {
                getChildAt(child++).measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY));
            }
        }
        // The height comes from the row count and padding alone; heightMeasureSpec is ignored.
        setMeasuredDimension(width, mRowItems.length * mRowHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int child = 0;
        int top = getPaddingTop();
        for (int row = 0; row < mRowItems.length; row++) {
            int left = getPaddingLeft();
            for (int i = 0; i < mRowItems[row]; i++) {
                View view = getChildAt(child++);
                view.layout(left, top, left + view.getMeasuredWidth(), top + mRowHeight);
                // Cells are placed left to right at the widths set in onMeasure.
                left += view.getMeasuredWidth();
            }
            top += mRowHeight;
        }
    }
}
