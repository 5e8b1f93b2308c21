package com.netease.book.interfaces;

/**
 * Runs a drag that a DragSource starts and hands it to the DropTargets under it.
 */
public interface DragController {
}
