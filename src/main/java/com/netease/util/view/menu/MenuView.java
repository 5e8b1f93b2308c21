package com.netease.util.view.menu;

/**
 * A view that shows the items of a MenuBuilder: IconMenuView (the icon grid) or ExpandedMenuView
 * (the list).
 */
public interface MenuView {

    /**
     * Builds the view's contents from the menu's visible items.
     */
    public void initialize(MenuBuilder menu);

    /**
     * The window animation style the popup showing this view should use.
     */
    public int getWindowAnimations();
}
