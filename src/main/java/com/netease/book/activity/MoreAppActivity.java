/*
 * Shows a grid of eleven other apps and opens a page for whichever one is tapped. onCreate builds
 * one AppInfo per entry (icon, display name, package id), hands the list to MoreAppAdapter, binds
 * it to the GridView and registers itemClickListener. A tap logs an "APPCLICK" analytics event
 * with the item's name, then opens a view intent. The APPID_APPER entry opens the fixed web page
 * APPER_3GURL, and every other entry opens a store details page keyed by its package id.
 */
package com.netease.book.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.MoreAppAdapter;
import com.netease.book.model.AppInfo;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MoreAppActivity extends BaseActivity
{
	public static final String APPID_RPMMS = "com.netease.rpmms";
	public static final String APPID_CP = "com.netease.caipiao";
	public static final String APPID_NEWS = "com.netease.newsreader.activity";
	public static final String APPID_WB = "com.netease.wb";
	public static final String APPID_VOPEN = "com.netease.vopen";
	public static final String APPID_CUBE = "com.youdao.cube";
	public static final String APPID_DICT = "com.youdao.dict";
	public static final String APPID_CLOUDALBUM = "com.netease.cloudalbum";
	/**
	 * Opened instead of a store page, and only for the APPID_APPER entry.
	 */
	public static final String APPER_3GURL = "http://m.portal.example/m/android/software/2vbutg.html";
	public static final String APPID_APPER = "com.netease.apper";
	public static final String APPID_FANSHU = "com.netease.magicbookcnandroid";
	public static final String APPID_YUEDU = "com.netease.pris";

	/**
	 * Web fallback prefix; the package id is appended as is, with no encoding.
	 */
	public static final String MarketURL = "https://market.android.com/details?id=";
	
	private GridView appinfogridview;
	private Button backBtn;
	private MoreAppAdapter moreAppAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreapp_layout);
		TextView titleview = (TextView) findViewById(R.id.top_title);
		titleview.setText(R.string.more_app);
		// The shared title-bar switcher button is reused as a back button: restyled, relabelled
		// and padded on the left only.
		backBtn = (Button) findViewById(R.id.mode_switcher);
		backBtn.setBackgroundResource(R.drawable.back_button_selector);
		backBtn.setText(R.string.menu_about);
		backBtn.setPadding(
				getResources().getDimensionPixelSize(R.dimen.back_button_paddingLeft),
				0, 0, 0);
		// INVISIBLE rather than GONE, so the hidden control still takes up its space in the title
		// bar.
		findViewById(R.id.online_library).setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		appinfogridview = (GridView) findViewById(R.id.appinfogridview);
		moreAppAdapter = new MoreAppAdapter(this);

		// List order is grid order; position N in the grid is the Nth entry added here.
		List<AppInfo> list = new ArrayList<AppInfo>();
		AppInfo appinfo;

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.iconnews);
		appinfo.setName("网易新闻");
		appinfo.setPackagename(APPID_NEWS);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.iconvopen);
		appinfo.setName("网易公开课");
		appinfo.setPackagename(APPID_VOPEN);
		list.add(appinfo);
		
		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.iconapper);
		appinfo.setName("网易应用");
		appinfo.setPackagename(APPID_APPER);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.iconwb);
		appinfo.setName("网易微博");
		appinfo.setPackagename(APPID_WB);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.iconcp);
		appinfo.setName("网易彩票");
		appinfo.setPackagename(APPID_CP);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_dict);
		appinfo.setName("有道词典");
		appinfo.setPackagename(APPID_DICT);
		list.add(appinfo);
				
		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_cube);
		appinfo.setName("网易八方");
		appinfo.setPackagename(APPID_CUBE);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_cloudalbum);
		appinfo.setName("网易云相册");
		appinfo.setPackagename(APPID_CLOUDALBUM);
		list.add(appinfo);

		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_rpmms);
		appinfo.setName("网易手机邮");
		appinfo.setPackagename(APPID_RPMMS);
		list.add(appinfo);
		
		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_yuedu);
		appinfo.setName("网易阅读");
		appinfo.setPackagename(APPID_YUEDU);
		list.add(appinfo);
		
		appinfo = new AppInfo();
		appinfo.setImg(R.drawable.icon_fanshu);
		appinfo.setName("翻书大作战");
		appinfo.setPackagename(APPID_FANSHU);
		list.add(appinfo);
		

		// The listener reads items back through parent.getItemAtPosition, so it relies on the
		// adapter's items being the AppInfo objects set here.
		moreAppAdapter.setList(list);
		appinfogridview.setAdapter(moreAppAdapter);
		appinfogridview.setOnItemClickListener(itemClickListener);
	}

	/**
	 * A field initialiser, so the listener already exists when onCreate registers it.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			Intent it;
			Uri uri;

			AppInfo appinfo = (AppInfo) parent.getItemAtPosition(position);
			// The event is logged before any launch, so it is recorded even when no app can open
			// the page.
			MobileAgent.setEvent(MoreAppActivity.this, "APPCLICK",
					appinfo.getName());
			// The constant is on the left, so a null package name does not throw here; it takes
			// the store branch.
			if (APPID_APPER.equals(appinfo.getPackagename()))
			{
				uri = Uri.parse(APPER_3GURL);
				it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
			else
			{
				// Prefer the market app; fall back to the web store page
				try
				{
					// startActivity throws ActivityNotFoundException when nothing handles the
					// market: scheme, and the catch then retries with the https page for the same
					// package.
					uri = Uri.parse("market://details?id="
							+ appinfo.getPackagename());
					it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
				catch (Exception e)
				{
					// No catch wraps this retry, so a failure here leaves the listener as an
					// exception.
					uri = Uri.parse(MarketURL + appinfo.getPackagename());
					it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		
		}
	};
}
