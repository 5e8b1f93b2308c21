/*
 * Hosts two tabs, the section list and the bookmark list. Each tab is started with this activity's
 * extras, so both see the same book id, type and book data. Tab changes slide the content left or
 * right by comparing the new tab index with the previous one. The back control closes the screen
 * with result code 1008.
 */
package com.netease.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.model.BookMark;
import com.netease.util.activity.BaseTabActivity;

public class CategoryAndMarkTabActivity extends BaseTabActivity{
	private LayoutInflater inflater;
	public static final String CATEGORY_SPEC = "category";
	public static final String BOOKMARK_SPEC = "bookmark";
	private TabHost mTabHost;
	private View mCurrentContentView;
	private int mCurrentTab = -1;
	private static final String TAG="CategoryAndTabActivity";
	public Bundle bundle;
	public  BookMark bookMark; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_bookmark_tab);
		inflater = LayoutInflater.from(this);
		// The listener is set before tabs are added, since adding the first tab can trigger
		// onTabChanged.
		getTabHost().setOnTabChangedListener(this);
		bundle = getIntent().getExtras();
		initTab();
		findViewById(R.id.book_cm_go_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(1008);
				finish();
			}
		});
	}
	
	private void initTab(){
		mTabHost = getTabHost();
	
        Intent categoryIntent = new Intent(this,BookCategoryActivity.class);
        categoryIntent.putExtras(bundle);
        addTab(CATEGORY_SPEC,categoryIntent, R.string.category_tab,
        		R.drawable.book_category_tab_indicator);
        
        Intent bookMarkIntent = new Intent(this,BookMarkActivity.class);
        bookMarkIntent.putExtras(bundle);
        addTab(BOOKMARK_SPEC, bookMarkIntent, R.string.bookmark_tab,
        		R.drawable.book_mark_tab_indicator);
	}
	
	private void addTab(String tag,Intent intent,int textResID,int backgroundResID){
		 TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		 // Each tab gets its own inflated indicator view with the given text and background.
		 View view =inflater.inflate(R.layout.sub_tabwidget_layout, null);
		 TextView button = (TextView) view.findViewById(R.id.category_tab);
		 button.setText(textResID);
		 button.setBackgroundResource(backgroundResID);
		 tabSpec.setIndicator(view);
         tabSpec.setContent(intent);
         mTabHost.addTab(tabSpec);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		TabHost tabHost = getTabHost();
		Animation tabContentInAnimation = null;
		Animation tabContentOutAnimation = null;
		int lastTab = mCurrentTab;
		int currentTab = tabHost.getCurrentTab();
			
		// On the first call mCurrentTab is still -1, so no animation runs. Moving from tab 1 to
		// tab 0 uses the from-left pair, moving from 0 to 1 uses the from-right pair, and staying
		// on the same index uses none.
		if (mCurrentTab != -1) {
			if (lastTab > currentTab) {
				tabContentInAnimation = AnimationUtils.loadAnimation(this,
						R.anim.tab_enter_from_left);
				tabContentOutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.tab_exit_from_left);
			} else if (lastTab < currentTab) {
				tabContentInAnimation = AnimationUtils.loadAnimation(this,
						R.anim.tab_enter_from_right);
				tabContentOutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.tab_exit_from_right);
			} 
		}	
		if (mCurrentContentView != null) {
			if (tabContentOutAnimation != null) {
				mCurrentContentView.setAnimation(tabContentOutAnimation);
			}
		}

		// The new content view and index are saved so the next change can animate this view out
		// and compare against this tab.
		mCurrentContentView = tabHost.getCurrentView();
		mCurrentTab = currentTab;

		if (tabContentInAnimation != null) {
			mCurrentContentView.setAnimation(tabContentInAnimation);
		}
		
	}

}
