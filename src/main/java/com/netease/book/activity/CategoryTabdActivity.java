/*
 * Shows two sub-tabs in a TabHost, each started from an Intent that carries its tab id under TAG,
 * under a title bar whose shelf button opens LocalShelfActivity. onCreate sets the layout, then
 * findViews wires the bar, then setupTabs registers this activity as the tab listener before
 * adding the tabs, so onTabChanged sees every switch. onTabChanged compares the index kept in
 * mCurrentTab with the new one to pick a slide direction, animating the old content view out and
 * the new one in.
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
import com.netease.book.activity.category.CategoryActivity;
import com.netease.book.activity.category.CategoryOriginalActivity;
import com.netease.book.activity.category.CategoryPublishActivity;
import com.netease.util.activity.BaseTabActivity;

/**
 * The category tab of the store: two sub-tabs, published and original books, each a
 * CategoryActivity that loads the categories of the tid passed under the TAG extra.
 */
public class CategoryTabdActivity extends BaseTabActivity {

	/**
	 * The extra key CategoryActivity reads its tid from.
	 */
	public static final String TAG = "CategoryTabActivity";
	/**
	 * Tab ids, also the tids: CategoryActivity requests /book/category/<tid>/cover.html.
	 */
	public static final String PUBLISH_SPEC = "publish";
	public static final String ORIGINAL_SPEC = "original";

	private TabHost mTabHost;
	private RelativeLayout titleBarLayout;
	private TextView title;
	private Button bookShelf;
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * -1 means no tab has been shown yet, so the first tab appears without a slide animation.
	 */
	private int mCurrentTab = -1;
	private View mCurrentContentView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_activity);
		mContext = this;
		// addTab inflates each indicator with this inflater, so it must be set before setupTabs
		// runs.
		inflater = LayoutInflater.from(this);
		findViews();
		setupTabs();
	}

	private void findViews() {
		titleBarLayout = (RelativeLayout) findViewById(R.id.title_layout);
		title = (TextView) findViewById(R.id.tab_title);
		bookShelf = (Button) findViewById(R.id.book_shelf);
		title.setText(R.string.tab_category);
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
				// Tapping the title bar scrolls the current tab's list back to the top.
				ListView listView = ((CategoryActivity) getCurrentActivity()).mCategoryListView.getListView();
				// A null list view leaves the tap without effect.
				if (listView != null) {
					listView.setSelection(0);
				}
			}
		});
	}

	private void setupTabs() {
		mTabHost = getTabHost();
		// setContentView replaced the tab host BaseTabActivity registered on.
		mTabHost.setOnTabChangedListener(this);
		// setup finds the tab widget and content frame, and tabs can be added only after it.
		mTabHost.setup();

		Intent i;
		i = new Intent(this, CategoryPublishActivity.class);
		i.putExtra(TAG, PUBLISH_SPEC);
		addTab(PUBLISH_SPEC, i, R.string.category_publist, R.drawable.category_publish_tab_indicator);

		i = new Intent(this, CategoryOriginalActivity.class);
		i.putExtra(TAG, ORIGINAL_SPEC);
		addTab(ORIGINAL_SPEC, i, R.string.category_original, R.drawable.category_original_tab_indicator);
		// Selects the published tab; onTabChanged then records index 0.
		mTabHost.setCurrentTab(0);
	}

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

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		TabHost tabHost = getTabHost();
		Animation enterAnimation = null, exitAnimation = null;
		// Going from the original tab (1) to the published one (0) gives last 1 > now 0, so the
		// new content enters from the left. Equal indexes load no animation.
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
		// The exit animation goes on the old view before the field is pointed at the new one.
		if (mCurrentContentView != null && exitAnimation != null) {
			mCurrentContentView.setAnimation(exitAnimation);
		}
		mCurrentContentView = tabHost.getCurrentView();
		// Kept so the next switch is compared against this tab.
		mCurrentTab = now;
		if (enterAnimation != null) {
			mCurrentContentView.setAnimation(enterAnimation);
		}
	}
}
