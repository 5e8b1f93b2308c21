/*
 * Hosts five recommendation lists as tabs, each started as its own activity with its spec string
 * in the TAG extra. Switching tabs slides the new content in from the side that matches the
 * direction of the move and records an analytics event for the tab chosen. The title bar scrolls
 * the current tab's list back to its top, and the shelf button opens the local shelf.
 */
package com.netease.book.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.mobileanalysis.MobileAgent;
import com.netease.util.activity.BaseTabActivity;

public class RecommendActivity extends BaseTabActivity {

	/**
	 * Extra key under which each tab activity gets its spec string; the spec strings also serve as
	 * tab ids.
	 */
	public static final String TAG = "RecommendActivity";
	public static final String BOOM_SPEC = "hot";
	public static final String NEW_SPEC = "new";
	public static final String QUALITY_SPEC = "quality";
	public static final String COMIC_SPEC = "cartoon";
	public static final String ORIGINAL_SPEC = "original";

	private TabHost mTabHost;
	private RelativeLayout titleBarLayout;
	private TextView title;
	private Button bookShelf;
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Index of the tab last shown, or -1 before the first tab change, when no slide animation is
	 * played.
	 */
	private int mCurrentTab = -1;
	private View mCurrentContentView;
	private static final int MENU_REFRESH = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_activity);
		findViews();
		// mContext is set after findViews, but the listeners there read it only when clicked.
		mContext = this;
		// The inflater must be ready before setupTabs, because addTab uses it for every indicator.
		inflater = LayoutInflater.from(this);
		setupTabs();

	}

	private void findViews() {
		titleBarLayout = (RelativeLayout) this.findViewById(R.id.title_layout);
		title = (TextView) findViewById(R.id.tab_title);
		bookShelf = (Button) findViewById(R.id.book_shelf);
		title.setText(R.string.tab_recommend);
		bookShelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, LocalShelfActivity.class);
				startActivity(intent);

			}
		});
		titleBarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Casts the current tab's activity to RecommendListActivity, so every tab activity
				// has to extend it; the cast fails otherwise.
				ListView listView = ((RecommendListActivity) getCurrentActivity()).mRecommendListView.getListView();
				
				if(listView != null){
					listView.setSelection(0);
				}
			}
		});
	}

	private void setupTabs() {
		mTabHost = getTabHost();
		// The activity itself listens for tab changes, so onTabChanged also runs when
		// setCurrentTab(0) selects the first tab.
		mTabHost.setOnTabChangedListener(this);

		mTabHost.setup();

		Intent i;
		i = new Intent(this, RecommendBoomListActivity.class);
		i.putExtra(TAG, BOOM_SPEC);
		addTab(BOOM_SPEC, i, R.string.recommend_boom, R.drawable.recommend_new_tab_indicator);

		i = new Intent(this, RecommendNewListActivity.class);
		i.putExtra(TAG, NEW_SPEC);
		addTab(NEW_SPEC, i, R.string.recommend_new, R.drawable.recommend_boom_tab_indicator);

		i = new Intent(this, RecommendQualityListActivity.class);
		i.putExtra(TAG, QUALITY_SPEC);
		addTab(QUALITY_SPEC, i, R.string.recommend_quality, R.drawable.recommend_boom_tab_indicator);

		i = new Intent(this, RecommendComicListActivity.class);
		i.putExtra(TAG, COMIC_SPEC);
		addTab(COMIC_SPEC, i, R.string.recommend_comic, R.drawable.recommend_boom_tab_indicator);

		i = new Intent(this, RecommendOriginalListActivity.class);
		i.putExtra(TAG, ORIGINAL_SPEC);
		addTab(ORIGINAL_SPEC, i, R.string.recommend_original, R.drawable.recommend_original_tab_indicator);
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Builds one tab from an inflated indicator view showing the title over the given background
	 * and hosting the given activity intent.
	 */
	private void addTab(String tabId, Intent intent, int titleid, int iconId) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabId);
		View tabIndicator = inflater.inflate(R.layout.sub_tabwidget_layout, null);
		TextView button = (TextView) tabIndicator.findViewById(R.id.category_tab);
		button.setText(titleid);
		button.setBackgroundResource(iconId);
		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);
	}
	
	/**
	 * Picks slide animations by comparing tab indexes: moving from tab 3 to tab 1 (last greater
	 * than now) uses the enter and exit from-left pair; moving from 1 to 3 uses the from-right
	 * pair. Selecting the same tab again plays nothing.
	 */
	public void onTabChanged(String tabId) {
		TabHost tabHost = getTabHost();
		Animation enterAnimation = null, exitAnimation = null;
        int last = mCurrentTab, now = tabHost.getCurrentTab();
        if (last != -1) {
        	if (last > now) {
        		enterAnimation = AnimationUtils.loadAnimation(this, R.anim.tab_enter_from_left);
        		exitAnimation = AnimationUtils.loadAnimation(this, R.anim.tab_exit_from_left);
        	} else if (last < now) {
        		enterAnimation = AnimationUtils.loadAnimation(this, R.anim.tab_enter_from_right);
        		exitAnimation = AnimationUtils.loadAnimation(this, R.anim.tab_exit_from_right);
			}	
        }
        // The exit animation goes on the view being left, before mCurrentContentView is switched
        // to the new tab's view.
        if (mCurrentContentView != null && exitAnimation != null) {
        	mCurrentContentView.setAnimation(exitAnimation);
        }
        mCurrentContentView = tabHost.getCurrentView();
        mCurrentTab = now;
        if (enterAnimation != null) {
        	mCurrentContentView.setAnimation(enterAnimation);
        }
        
		String eventId = getEventId(tabId);
		if(eventId != null) {
			MobileAgent.setEvent(mContext, eventId, eventId);
		}
	}

	/**
	 * Maps each of the five spec ids to its own analytics event id; any other id returns null, and
	 * onTabChanged then sends no event.
	 */
	private String getEventId(String tabId) {
		if(tabId.equals(NEW_SPEC))
			return "t2_xs";
		else if(tabId.equals(BOOM_SPEC))
			return "t2_cx";
		else if(tabId.equals(QUALITY_SPEC))
			return "t2_pz";
		else if(tabId.equals(COMIC_SPEC))
			return "t2_mh";
		else if(tabId.equals(ORIGINAL_SPEC))
			return "t2_yc";
		else
			return null;
	}
}
