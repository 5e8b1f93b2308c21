/*
 * Declares one contract for a view that both starts and receives drags and scrolls during them, by
 * joining the source, target and scroller interfaces. Each drag callback gets the source, the x
 * and y position, an offset, the floating DragView and the dragged payload. scrollLeft,
 * scrollRight and isVerticalScroll repeat DragScroller's declarations, so one implementation
 * covers both.
 */
package com.netease.book.interfaces;

import android.graphics.Rect;

import com.netease.book.view.DragView;

public interface DragAddons extends DragSource, DropTarget, DragScroller {
	void setCacheColorHint(int color);
	
	void onMove(int currentPage, int currentPos);
	
	void snapToDestination();
	
	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
	
	/**
	 * Gets the same drag arguments as acceptDrop, plus a Rect named recycle that the caller passes
	 * in.
	 */
	Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle);

	void onAllappStateChanged(int newState);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void scrollLeft();

	void scrollRight();

	boolean isVerticalScroll();
	
	/**
	 * Edit mode is a plain flag: setEdit writes it and isEdit reads it back.
	 */
	void setEdit(boolean isEdit);
	
	boolean isEdit();
}
