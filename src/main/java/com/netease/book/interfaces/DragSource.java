/*
 * Gives a drag origin its controller and tells it whether a drop on a target view succeeded.
 */
package com.netease.book.interfaces;

import android.view.View;

public interface DragSource {
	void setDragController(DragController dragger);
	
	void onDropCompleted(View target, boolean success);
}
