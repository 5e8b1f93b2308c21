/*
 * A popup window sized by its constructor that always shows on the owning activity's window,
 * whatever parent is passed to showAtLocation.
 */
package com.netease.book.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 阅读界面的子菜单弹窗：总是挂在Activity的窗口上，点击弹窗外部即消失。
 */
public class MyPopupWindow extends PopupWindow {

	/**
	 * Kept so showAtLocation can reach the activity window's decor view.
	 */
	private Activity mActivity;

	public MyPopupWindow(Activity activity, int width, int height) {
		super(activity);
		mActivity = activity;
		setWidth(width);
		setHeight(height);
		// 有背景时点击外部才会关闭弹窗
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	/**
	 * 传入的parent可能是还没有加到窗口上的视图（没有窗口token），这里改用Activity的DecorView。
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(mActivity.getWindow().getDecorView(), gravity, x, y);
	}
}
