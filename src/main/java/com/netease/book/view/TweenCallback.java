/*
 * Receives a tween's start, each x/y translation update, and its finish.
 */
package com.netease.book.view;

public interface TweenCallback {
	void onTweenValueChanged(float x, float y); // 平移变化

	void onTweenStarted(); // 平移开始

	void onTweenFinished(); // 平移结束
}
