/*
 * Holds the state of one menu entry. Its owning MenuBuilder reads it to sort (getOrder), to build
 * views (isVisible, isEnabled, getIcon, getTitle), and to match keys (the shortcut getters). When
 * the user picks the entry, performItemAction calls invoke, which tries the click listener, then
 * the root menu's callback, then the intent. Checking an item in an exclusive group goes through
 * the menu so the other items in the group are unchecked. The action-bar methods store nothing.
 */
package com.netease.util.view.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a MenuBuilder. Changes take effect the next time the menu view is built, i.e. the
 * next time the menu opens.
 */
public class MenuItemImpl implements MenuItem {

    /**
     * Supplies the context for resources and intents, the root callback, and exclusive checking.
     */
    private final MenuBuilder mMenu;
    private final int mGroup;
    private final int mId;
    /**
     * Fixed after construction because the item's place in the menu's list is chosen at insertion.
     */
    private final int mOrder;
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    /** loaded from mIconResId on first use **/
    private Drawable mIcon;
    private int mIconResId;
    private Intent mIntent;
    private char mShortcutNumericChar;
    private char mShortcutAlphabeticChar;
    private SubMenuBuilder mSubMenu;
    private OnMenuItemClickListener mClickListener;
    private boolean mCheckable;
    private boolean mChecked;
    private boolean mExclusiveCheckable;
    private boolean mVisible = true;
    private boolean mEnabled = true;

    MenuItemImpl(MenuBuilder menu, int group, int id, int order, CharSequence title) {
        mMenu = menu;
        mGroup = group;
        mId = id;
        mOrder = order;
        mTitle = title;
    }

    /**
     * The item's click listener first, then the menu's callback, then the item's intent.
     */
    boolean invoke() {
        // A listener that returns false lets the chain go on to the callback.
        if (mClickListener != null && mClickListener.onMenuItemClick(this)) {
            return true;
        }
        // Going through the root means an item in a sub menu reaches the top menu's callback.
        MenuBuilder root = mMenu.getRootMenu();
        MenuBuilder.Callback callback = root.getCallback();
        if (callback != null && callback.onMenuItemSelected(root, this)) {
            return true;
        }
        if (mIntent != null) {
            // Starting the intent counts as handled, so invoke returns true.
            mMenu.getContext().startActivity(mIntent);
            return true;
        }
        return false;
    }

    @Override
    public int getItemId() {
        return mId;
    }

    @Override
    public int getGroupId() {
        return mGroup;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        return setTitle(mMenu.getContext().getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        // Each setIcon clears the other source, so getIcon never returns a drawable from an
        // earlier call.
        mIconResId = 0;
        mIcon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        mIcon = null;
        mIconResId = iconRes;
        return this;
    }

    @Override
    public Drawable getIcon() {
        if (mIcon == null && mIconResId != 0) {
            // Loaded once and cached; setIcon(int) resets the cache to null so the new resource is
            // loaded on the next call. A resource id of 0 means no icon.
            mIcon = mMenu.getContext().getResources().getDrawable(mIconResId);
        }
        return mIcon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mShortcutNumericChar = numericChar;
        // Stored in lower case because findItemWithShortcut lower-cases the typed key before
        // comparing.
        mShortcutAlphabeticChar = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mShortcutNumericChar = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mShortcutNumericChar;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mShortcutAlphabeticChar = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mShortcutAlphabeticChar;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    void setExclusiveCheckable(boolean exclusive) {
        mExclusiveCheckable = exclusive;
    }

    boolean isExclusiveCheckable() {
        return mExclusiveCheckable;
    }

    /**
     * In an exclusive group, checking one item unchecks the others.
     */
    @Override
    public MenuItem setChecked(boolean checked) {
        if (mExclusiveCheckable) {
            // The checked argument is not passed on; the menu sets the state of every exclusive
            // checkable item in the group.
            mMenu.setExclusiveItemChecked(this);
        } else {
            mChecked = checked;
        }
        return this;
    }

    /**
     * Sets the state directly without the group logic; the menu uses this to avoid calling back
     * into setExclusiveItemChecked.
     */
    void setCheckedInt(boolean checked) {
        mChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    void setSubMenu(SubMenuBuilder subMenu) {
        // Set by MenuBuilder.addSubMenu right after the item is created; this makes
        // performItemAction and findItem treat the item as a sub menu.
        mSubMenu = subMenu;
    }

    @Override
    public boolean hasSubMenu() {
        return mSubMenu != null;
    }

    @Override
    public SubMenu getSubMenu() {
        return mSubMenu;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        mClickListener = menuItemClickListener;
        return this;
    }

    /** An options menu item carries no context menu info. **/
    @Override
    public ContextMenuInfo getMenuInfo() {
        return null;
    }

    // This menu has no action bar: items are never shown as actions and have no action views.

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        // Returns this so that chained setter calls still work.
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
