/*
 * Hosts four tabs, each of which runs its own activity from an Intent and shows an inflated image
 * indicator. On every tab change, onTabChanged slides the new content in from the side of the
 * previous tab and sends an analytics event whose id comes from the tab tag. mCurrentTab and
 * mCurrentContentView carry the previous tab from one change to the next. The options menu opens
 * the personal center or about screen, and the search key jumps to the search tab.
 */
package com.netease.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;

import com.netease.book.R;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.activity.BaseTabActivity;

public class OnLineMainActivity extends BaseTabActivity
{
	public static final String RECOMMEND_SPEC = "recommend";
	public static final String RANK_SPEC = "rank";
	public static final String CATEGORY_SPEC = "category";
	public static final String SEARCH_SPEC = "search";
	/**
	 * Must match the position of the search tab, which initTab adds fourth (index 3).
	 */
	public final static int SEARCH_SPEC_INDEX = 3;
	private static final String TAG = "OnLineMainActivity";
	private Context mContext;

	private View mCurrentContentView;
	/**
	 * -1 means no tab has been shown yet, so the first change loads no animation.
	 */
	private int mCurrentTab = -1;

	/**
	 * Used both as the menu group id and as the base for the item ids.
	 */
	public static final int MENU_BASE = 0;

	public final static int MENU_PERSONAL_CENTER = MENU_BASE + 0;

	public final static int MENU_ABOUT = MENU_BASE + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_main);
		// The listener is registered before initTab, so the first addTab, which makes tab 0
		// current, already runs onTabChanged and sets mCurrentTab to 0.
		getTabHost().setOnTabChangedListener(this);
		initTab();
		// mContext is still null when onTabChanged fires during initTab, so onTabChanged sends its
		// events with the activity itself.
		mContext = this;
	}
	
	/**
	 * The order of the addTab calls fixes the indices 0 to 3 that onTabChanged compares and that
	 * SEARCH_SPEC_INDEX relies on.
	 */
	private void initTab()
	{
		Intent intent;
		intent = new Intent(this, RecommendActivity.class);
		addTab(RECOMMEND_SPEC, intent, R.string.tab_recommend,
				R.drawable.recommend_tab_indicator);

		intent = new Intent(this, RankActivity.class);
		addTab(RANK_SPEC, intent, R.string.tab_rank,
				R.drawable.rank_tab_indicator);

		intent = new Intent(this, CategoryTabdActivity.class);
		addTab(CATEGORY_SPEC, intent, R.string.tab_category,
				R.drawable.category_tab_indicator);

		intent = new Intent(this, SearchActivity.class);
		addTab(SEARCH_SPEC, intent, R.string.tab_search,
				R.drawable.search_tab_indicator);

	}
	
	/**
	 * The tag becomes the tabId that onTabChanged receives and passes to getEventId.
	 */
	private void addTab(String tag, Intent intent, int resTitle, int resIndicator)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		TabHost tabhost = getTabHost();
		TabHost.TabSpec spec = tabhost.newTabSpec(tag);
		View mainTabwidget = inflater.inflate(R.layout.main_tabwidget_layout,
				null);
		ImageView img = (ImageView) mainTabwidget.findViewById(R.id.main_tabwidget_img);
		img.setImageResource(resIndicator);
		spec.setIndicator(mainTabwidget);
		spec.setContent(intent);
		tabhost.addTab(spec);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		super.onTabChanged(tabId);

		// Slide direction follows whether the new tab is left or right of the previous one
		TabHost tabHost = getTabHost();
		Animation enterAnim = null;
		Animation exitAnim = null;
		// For example, going from rank (1) to search (3) gives 1 < 3, so the right-side animations
		// load; going from 3 back to 0 loads the left ones; an equal index loads none.
		int lastTab = mCurrentTab;
		int currentTab = tabHost.getCurrentTab();
		if (lastTab != -1)
		{
			if (lastTab > currentTab)
			{
				enterAnim = AnimationUtils.loadAnimation(this, R.anim.tab_enter_from_left);
				exitAnim = AnimationUtils.loadAnimation(this, R.anim.tab_exit_from_left);
			}
			else if (lastTab < currentTab)
			{
				enterAnim = AnimationUtils.loadAnimation(this, R.anim.tab_enter_from_right);
				exitAnim = AnimationUtils.loadAnimation(this, R.anim.tab_exit_from_right);
			}
		}
		// The exit animation goes on the outgoing view before mCurrentContentView is replaced; on
		// the first call that view is null.
		if (mCurrentContentView != null && exitAnim != null)
		{
			mCurrentContentView.setAnimation(exitAnim);
		}
		mCurrentContentView = tabHost.getCurrentView();
		mCurrentTab = currentTab;
		if (enterAnim != null)
		{
			mCurrentContentView.setAnimation(enterAnim);
		}

		// The same short id is sent as both the event id and its value; an unknown tag maps to
		// null and sends nothing.
		String id = getEventId(tabId);
		if (id != null)
		{
			MobileAgent.setEvent(this, id, id);
		}

	}

	@Override
	public boolean onCreateOptionsNeteaseMenu(Menu menu)
	{
		menu.add(MENU_BASE, MENU_PERSONAL_CENTER, Menu.NONE, R.string.menu_person_center)
				.setIcon(R.drawable.icon_pc);
		menu.add(MENU_BASE, MENU_ABOUT, Menu.NONE, R.string.menu_about)
				.setIcon(R.drawable.icon_info);
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_PERSONAL_CENTER:
			Intent intent = new Intent(this, PersonalCenterActivity.class);
			startActivity(intent);
			break;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// If the tab actually changes, TabHost has already called onTabChanged, so this explicit
		// call sees lastTab equal to currentTab, loads no animation and sends "t_ss" again. The
		// key is then still passed on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
		{
			getTabHost().setCurrentTab(SEARCH_SPEC_INDEX);
			onTabChanged(SEARCH_SPEC);
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getEventId(String tabId)
	{
		// Chained ternaries map each tag to its event id, for example "rank" gives "t_ph".
		return tabId.equals(RECOMMEND_SPEC) ? "t_tj"
				: tabId.equals(RANK_SPEC) ? "t_ph"
						: tabId.equals(CATEGORY_SPEC) ? "t_fl"
								: tabId.equals(SEARCH_SPEC) ? "t_ss"
										: null;
	}
}
