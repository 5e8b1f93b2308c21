/*
 * Shows a menu's items as a list: initialize takes the MenuBuilder's non-icon visible items and
 * installs an inline adapter that draws each one as a TextView, greyed out when the item is
 * disabled. A tap passes the item back to the MenuBuilder through performItemAction. The window
 * animation style read from the layout attributes is returned by getWindowAnimations.
 */
package com.netease.util.view.menu;

import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;

/**
 * The expanded form of the menu: a list of the visible items the icon menu had no room for.
 */
public class ExpandedMenuView extends ListView implements MenuView, AdapterView.OnItemClickListener {

    private MenuBuilder mMenu;
    private List<MenuItemImpl> mItems;
    /**
     * Resource id of the window animation style; 0 when the attribute is absent.
     */
    private int mAnimations;

    public ExpandedMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuView, 0, 0);
        mAnimations = a.getResourceId(R.styleable.MenuView_windowAnimationStyle, 0);
        a.recycle();
        setOnItemClickListener(this);
    }

    @Override
    public void initialize(MenuBuilder menu) {
        mMenu = menu;
        // The adapter below reads mItems, so this must be assigned before setAdapter; the list
        // shows exactly these items.
        mItems = menu.getNonIconVisibleItems();
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Tells ListView that some rows may be disabled; isEnabled decides per row, so a
                // tap on a disabled item does not reach onItemClick.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return mItems.get(position).isEnabled();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is; the inflated layout's root must be a TextView
                // for this cast to hold.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_menu_item_layout, parent, false));
                MenuItemImpl item = mItems.get(position);
                view.setText(item.getTitle());
                view.setEnabled(item.isEnabled());
                return view;
            }
        });
    }

    @Override
    public int getWindowAnimations() {
        return mAnimations;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mItems directly because the adapter maps row n to mItems.get(n) with no
        // header rows; 0 is passed as the flags argument.
        mMenu.performItemAction(mItems.get(position), 0);
    }
}
