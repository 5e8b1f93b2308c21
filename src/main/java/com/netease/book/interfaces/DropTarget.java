package com.netease.book.interfaces;

import android.graphics.Rect;

import com.netease.book.view.DragView;

/**
 * A view that dragged items can be dropped on.
 */
public interface DropTarget {
	/**
	 * dragInfo in every callback below is the object given to DragController.startDrag, passed on
	 * unchanged.
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	/**
	 * Enter, over and exit follow the drag across the area that getRect fills in.
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

	Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle);

	/**
	 * Fills r with the area, in the drag layer's coordinates, where this target takes drops.
	 */
	void getRect(Rect r);
}
