/*
 * Pages through six full-screen guide images in a ScrollLayout and closes the screen once the
 * guide ends. The guide ends when the button is tapped or when the layout reports a snap past the
 * last page. Reaching the last page enables the button.
 */
package com.netease.book.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.netease.book.R;
import com.netease.book.view.ScrollLayout;

public class GuideActivity extends Activity {
	private ScrollLayout scrollView;
	private Button go;
	private ImageView[] images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_layout);

		scrollView = (ScrollLayout) findViewById(R.id.guide_scrolllayout);
		go = (Button) findViewById(R.id.gotoexperience);
		int[] imageIds = new int[] { R.drawable.guide_1, R.drawable.guide_2,
				R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5,
				R.drawable.guide_6
				};
		// This is final so the page listener can compare against it.
		final int length = imageIds.length;
		try{
			images = new ImageView[length];
			for (int i = 0; i < images.length; i++) {

				ImageView imageView = new ImageView(this);
				imageView.setImageResource(imageIds[i]);
				// 填充类型
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// 增加对应视图
				scrollView.addView(imageView);
			}
		}catch (OutOfMemoryError e){
			// An OutOfMemoryError stops adding pages, but the pages already added stay in the
			// layout.
			e.printStackTrace();
		}

		// 响应按钮
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入应用引导结束
				endGuide();
			}
		});
		// 监听翻页
		scrollView.setOnPageChangeListener(new ScrollLayout.OnPageChangeListener() {
			// Pages count from zero, so with six images the button turns on at page 5. Nothing
			// here turns it off again when the user scrolls back.
			@Override
			public void onPageChange(int currentPage, boolean isScrolling) {
				// 当页面滑到最后一页的时候
				if (currentPage == length - 1) {
					// 让按钮可用
					go.setEnabled(true);
				}
			}
		});

		// 监听滑动到最后一屏之后，结束引导
		scrollView.setOnSnapToEndListener(new ScrollLayout.OnSnapToEndListener() {
			@Override
			public void onSnapToEnd() {
				// 进入应用引导结束
				endGuide();
			}
		});
	}

	/**
	 * 进入应用引导结束，所有页面浏览结束，或者中途点击“进入体验”
	 */
	private void endGuide() {
		// 释放资源
		images = null;
		// 停止监听滑动
		scrollView.setEndSnapStatus(true);
		// The end-snap status is set before the views are removed, so clearing the pages happens
		// after that callback has been stopped.
		scrollView.removeAllViews();
		scrollView.setVisibility(View.GONE);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the image views when the activity goes away, however the guide was left.
		scrollView.removeAllViews();
		images = null;
	}
}
