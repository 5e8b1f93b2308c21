/*
 * Keeps a platform Menu as a list of items sorted by order, and sends what the user does to one
 * Callback. getMenuView inflates the icon or expanded form and calls initialize. The icon form
 * reads getVisibleItems and records with setNumIconItemsShown how many items it shows;
 * getNonIconVisibleItems later returns the rest for the expanded form. performItemAction runs the
 * item's own chain, then either closes the menu or hands a sub menu to the callback. Sub menus
 * reuse this class but take their callback and root from their parent.
 */
package com.netease.util.view.menu;

import java.util.ArrayList;
import java.util.List;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.netease.book.R;

/**
 * The menu filled by onCreateOptionsNeteaseMenu and shown by NeteaseMenu, either as an icon grid
 * (TYPE_ICON) or as a list of the items the grid has no room for (TYPE_EXPANDED).
 */
public class MenuBuilder implements Menu {

    /**
     * Used as an index into both resource arrays below; any value other than these two throws at
     * getMenuView.
     */
    public static final int TYPE_ICON = 0;
    public static final int TYPE_EXPANDED = 1;

    /**
     * Both arrays are indexed by menu type, so their entries must stay in TYPE_ICON, TYPE_EXPANDED
     * order.
     */
    private static final int[] THEME_RES_FOR_TYPE = new int[] {
            R.style.Theme_IconMenu, R.style.Theme_ExpandedMenu };
    private static final int[] LAYOUT_RES_FOR_TYPE = new int[] {
            R.layout.icon_menu_layout, R.layout.expanded_menu_layout };

    /**
     * Receives what the user does with the menu.
     */
    public interface Callback {
        /**
         * Returning true stops MenuItemImpl.invoke before it starts the item's intent.
         */
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        /**
         * False when the menu closes only because a sub menu is about to open.
         */
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        /**
         * Its result is ORed into the value returned by performItemAction.
         */
        public boolean onSubMenuSelected(SubMenuBuilder subMenu);

        public void onCloseSubMenu(SubMenuBuilder menu);

        /**
         * Reached from the icon grid's "more" cell via changeMenuMode.
         */
        public void onMenuModeChange(MenuBuilder menu);
    }

    private final Context mContext;
    /** items sorted by order; items of equal order keep the order they were added in **/
    private final ArrayList<MenuItemImpl> mItems = new ArrayList<MenuItemImpl>();
    private Callback mCallback;
    private boolean mQwertyMode;
    /** visible items the icon menu shows itself; the expanded menu lists the rest **/
    private int mNumIconItemsShown;

    public MenuBuilder(Context context) {
        mContext = context;
        // Only a 12-key keyboard selects numeric shortcuts; every other keyboard type matches
        // alphabetic shortcuts.
        mQwertyMode = context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_12KEY;
    }

    public Context getContext() {
        return mContext;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    /**
     * The menu whose callback handles this menu's items.
     */
    MenuBuilder getRootMenu() {
        return this;
    }

    /**
     * Inflates a new view of the given type (TYPE_ICON or TYPE_EXPANDED) with the menu's current
     * items, themed for that type. It is not attached to parent.
     */
    public View getMenuView(int menuType, ViewGroup parent) {
        // The theme wrapper makes the styled attributes read by the inflated view resolve against
        // the theme for this type.
        Context themed = new ContextThemeWrapper(mContext, THEME_RES_FOR_TYPE[menuType]);
        // The root of each layout must implement MenuView, or the cast fails.
        MenuView menuView = (MenuView) LayoutInflater.from(themed).inflate(
                LAYOUT_RES_FOR_TYPE[menuType], parent, false);
        // Must run before the view is measured; IconMenuView computes its rows here.
        menuView.initialize(this);
        return (View) menuView;
    }

    public List<MenuItemImpl> getVisibleItems() {
        // Builds a new list on each call, so callers may slice it freely.
        ArrayList<MenuItemImpl> visible = new ArrayList<MenuItemImpl>();
        for (MenuItemImpl item : mItems) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    void setNumIconItemsShown(int num) {
        mNumIconItemsShown = num;
    }

    /**
     * The visible items that did not fit into the icon menu.
     */
    List<MenuItemImpl> getNonIconVisibleItems() {
        List<MenuItemImpl> visible = getVisibleItems();
        // The min guards against items hidden since the grid was built. With 8 visible and 5
        // shown, this returns items 5 to 7. With 3 visible and 5 recorded, it returns an empty
        // list.
        return visible.subList(Math.min(mNumIconItemsShown, visible.size()), visible.size());
    }

    /**
     * Asks the callback to switch between the icon and the expanded form.
     */
    void changeMenuMode() {
        if (mCallback != null) {
            mCallback.onMenuModeChange(this);
        }
    }

    public boolean performItemAction(MenuItem item, int flags) {
        MenuItemImpl itemImpl = (MenuItemImpl) item;
        // A missed findItem lookup passes null here; null and disabled items return false without
        // running anything.
        if (itemImpl == null || !itemImpl.isEnabled()) {
            return false;
        }
        // The item's chain runs first, even for an item that opens a sub menu.
        boolean invoked = itemImpl.invoke();
        if (itemImpl.hasSubMenu()) {
            // False because a sub menu is about to open, not all menus.
            close(false);
            Callback callback = getCallback();
            if (callback != null) {
                // The callback is called first, so it runs even when invoke already returned true.
                invoked = callback.onSubMenuSelected((SubMenuBuilder) itemImpl.getSubMenu()) || invoked;
            }
        } else if ((flags & FLAG_PERFORM_NO_CLOSE) == 0) {
            close(true);
        }
        return invoked;
    }

    public void close(boolean allMenusAreClosing) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.onCloseMenu(this, allMenusAreClosing);
        }
    }

    void setExclusiveItemChecked(MenuItemImpl checked) {
        for (MenuItemImpl item : mItems) {
            // Only this menu's items are touched. The given item ends up checked only if it is
            // itself checkable and exclusive; the others in its group are unchecked.
            if (item.getGroupId() == checked.getGroupId() && item.isExclusiveCheckable() && item.isCheckable()) {
                item.setCheckedInt(item == checked);
            }
        }
    }

    private MenuItemImpl addInternal(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(this, groupId, itemId, order, title);
        int index = mItems.size();
        // Walks back past every item with a larger order and inserts after the last item whose
        // order is not larger. With orders [0, 2, 5], adding order 2 stops at index 2, giving [0,
        // 2, 2(new), 5], so equal orders keep the order they were added in.
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return addInternal(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return addInternal(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addInternal(groupId, itemId, order, mContext.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = addInternal(groupId, itemId, order, title);
        // The sub menu shares this menu's context and keeps the item just inserted as its own
        // item.
        SubMenuBuilder subMenu = new SubMenuBuilder(mContext, this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, mContext.getString(titleRes));
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> lri = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        // A null result is treated as no matches, so the method returns 0.
        int n = lri != null ? lri.size() : 0;
        if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
            // Without FLAG_APPEND_TO_GROUP, the group's existing items are removed even when
            // nothing resolves.
            removeGroup(groupId);
        }
        for (int i = 0; i < n; i++) {
            ResolveInfo ri = lri.get(i);
            // A negative specificIndex means the activity matched the general intent; otherwise
            // its entry in specifics is copied.
            Intent rintent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
            rintent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName,
                    ri.activityInfo.name));
            MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm)).setIcon(ri.loadIcon(pm))
                    .setIntent(rintent);
            // Each item that came from a specific intent is reported at that intent's index.
            if (outSpecificItems != null && ri.specificIndex >= 0) {
                outSpecificItems[ri.specificIndex] = item;
            }
        }
        return n;
    }

    @Override
    public void removeItem(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            // Only the first item with this id is removed; items inside sub menus are not
            // searched.
            if (mItems.get(i).getItemId() == id) {
                mItems.remove(i);
                return;
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Walking backwards means removing an item does not shift the items still to be checked.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getGroupId() == groupId) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setExclusiveCheckable(exclusive);
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItemImpl item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (MenuItemImpl item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in this menu first, then in its sub menus.
     */
    @Override
    public MenuItem findItem(int id) {
        for (MenuItemImpl item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
            if (item.hasSubMenu()) {
                // Each item's id is checked before its sub menu is searched, and the first match
                // in list order wins.
                MenuItem found = item.getSubMenu().findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // The index is into the sorted list and includes hidden items.
        return mItems.get(index);
    }

    @Override
    public void close() {
        close(true);
    }

    private MenuItemImpl findItemWithShortcut(KeyEvent event) {
        // In qwerty mode the key's character with no meta state is lower-cased to match
        // setAlphabeticShortcut, which stores lower case. Otherwise the key's number is used.
        char key = mQwertyMode ? Character.toLowerCase((char) event.getUnicodeChar(0)) : event.getNumber();
        // A key with no character returns null here, so it never matches items whose shortcut was
        // never set.
        if (key == 0) {
            return null;
        }
        // Visibility and enabled state are not checked here, and sub menus are not searched;
        // performItemAction later rejects disabled items.
        for (MenuItemImpl item : mItems) {
            char shortcut = mQwertyMode ? item.getAlphabeticShortcut() : item.getNumericShortcut();
            if (shortcut == key) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        MenuItemImpl item = findItemWithShortcut(event);
        // keyCode is not used; the lookup uses the event alone.
        return item != null && performItemAction(item, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findItemWithShortcut(event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return performItemAction(findItem(id), flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        // Overrides the keyboard-based default chosen in the constructor.
        mQwertyMode = isQwerty;
    }
}
