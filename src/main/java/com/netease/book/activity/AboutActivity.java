/*
 * Builds the about screen. It fills the shared title bar, turns the mode switcher button into a
 * back button and hides the library button. Click handlers open feedback, the more-apps list, or
 * this app's store page. The version label is built from two string resources.
 */
package com.netease.book.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.util.activity.BaseActivity;

/**
 * 关于
 * 
 */
public class AboutActivity extends BaseActivity {
	public static final String MarketURL = "https://market.android.com/details?id=";
	private TextView about_tx_version;
	private Button backBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);
		//顶部标题
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.menu_about);
		
		//初始化后退按钮
		backBtn = (Button) findViewById(R.id.mode_switcher);
		// The title bar's mode switcher button is reused here as the back button, so its
		// background, label and left padding are replaced.
		backBtn.setBackgroundResource(R.drawable.back_button_selector);
		backBtn.setText(R.string.str_go_back);
		backBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft), 0, 0, 0);
		
		
		//不需要新书架按钮
		findViewById(R.id.online_library).setVisibility(Button.INVISIBLE);

		findViewById(R.id.about_btn_sugesstion).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(AboutActivity.this,
								FeedBackActivity.class));
					}
				});

		backBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.about_btn_mark).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tries the market scheme first. If starting that throws, for example when no
					// app handles the scheme, the same page opens through the web URL built from
					// MarketURL.
					try {
						Uri uri = Uri.parse("market://details?id=com.netease.book");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
			            startActivity(it);
		            } catch (Exception e) {
		            	Uri uri = Uri.parse(MarketURL + "com.netease.book");
		            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
			            startActivity(it);
		            }
				}
			});
		findViewById(R.id.about_btn_moreapp).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(AboutActivity.this, MoreAppActivity.class));
					}
				});

		about_tx_version = (TextView) findViewById(R.id.about_tx_version);
		// The label is the version title followed directly by the build string, with no separator
		// added here.
		about_tx_version.setText(getResources().getString(R.string.about_versiontitle) + getResources().getString(R.string.version_build));
	}

}
