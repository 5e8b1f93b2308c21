package com.netease.book.interfaces;

import android.view.View;

/**
 * Runs a drag that a DragSource starts and hands it to the DropTargets under it.
 */
public interface DragController {

	/**
	 * Starts dragging v from the point last touched. dragInfo is handed unchanged to the drop
	 * targets (SlideGridView wants the item view itself).
	 */
	void startDrag(View v, DragSource source, Object dragInfo);

	/**
	 * Targets are views; their getRect tells where they take drops.
	 */
	void addDropTarget(DropTarget target);

	/**
	 * Turned a page when the drag rests at an edge of the controller.
	 */
	void setDragScroller(DragScroller scroller);

	/**
	 * Whether a drag begun with startDrag is still under way.
	 */
	boolean isDragging();
}
