/*
 * Is a menu of its own items that keeps no callback of its own. setCallback and getCallback pass
 * through to the parent menu, and getRootMenu climbs to the top menu, so items at any depth reach
 * the same callback. The header title, icon and view are only stored here. The icon calls change
 * the item that opens this sub menu in the parent menu.
 */
package com.netease.util.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A sub menu: its items are handled by the callback of the menu it was added to.
 */
public class SubMenuBuilder extends MenuBuilder implements SubMenu {

    private MenuBuilder mParentMenu;
    private MenuItemImpl mItem;
    private CharSequence mHeaderTitle;
    private Drawable mHeaderIcon;
    private View mHeaderView;

    public SubMenuBuilder(Context context, MenuBuilder parentMenu, MenuItemImpl item) {
        super(context);
        mParentMenu = parentMenu;
        mItem = item;
    }

    @Override
    public void setCallback(Callback callback) {
        // Setting a callback on a sub menu replaces the parent's callback.
        mParentMenu.setCallback(callback);
    }

    @Override
    public Callback getCallback() {
        return mParentMenu.getCallback();
    }

    @Override
    MenuBuilder getRootMenu() {
        // Recurses through each parent until it reaches a plain MenuBuilder, which returns itself.
        return mParentMenu.getRootMenu();
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        return setHeaderTitle(getContext().getString(titleRes));
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        mHeaderTitle = title;
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        return setHeaderIcon(getContext().getResources().getDrawable(iconRes));
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        mHeaderIcon = icon;
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        mHeaderView = view;
        return this;
    }

    @Override
    public void clearHeader() {
        mHeaderTitle = null;
        mHeaderIcon = null;
        mHeaderView = null;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        // The icon belongs to the item in the parent menu, so it shows where the sub menu is
        // opened from.
        mItem.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        mItem.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        return mItem;
    }
}
