/*
 * Lets drag code scroll a view either way and ask whether it scrolls vertically.
 */
package com.netease.book.interfaces;

public interface DragScroller {
	void scrollRight();

	void scrollLeft();

	boolean isVerticalScroll();
}
