package com.netease.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.netease.book.R;

/**
 * A list with three states: loading, loading failed and the list itself. The list carries a "more"
 * footer (button, or progress while a click is being served). The three layouts come from the
 * loading_layout, loading_failed_layout and loading_more_layout attributes, with loading_layout,
 * loading_failed_layout and more_layout as defaults. The failed layout holds R.id.refresh_btn,
 * the more layout R.id.list_more_btn and R.id.more_loading.
 */
public class LoadingListView extends FrameLayout {

	private ListView mListView;
	private View mLoadingLayout;
	private View mLoadingFailedLayout;
	private View mLoadingMoreLayout;
	private View mLoadingMoreButton;
	private View mLoadingMoreProgress;
	private View mEmptyView;
	private boolean mLoadingMore;

	public LoadingListView(Context context) {
		this(context, null);
	}

	public LoadingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingListView);
		int loadingLayout = a.getResourceId(R.styleable.LoadingListView_loading_layout, R.layout.loading_layout);
		int failedLayout = a.getResourceId(R.styleable.LoadingListView_loading_failed_layout,
				R.layout.loading_failed_layout);
		int moreLayout = a.getResourceId(R.styleable.LoadingListView_loading_more_layout, R.layout.more_layout);
		int emptyLayout = a.getResourceId(R.styleable.LoadingListView_empty_view, 0);
		// Checked separately so that, without the attribute, the list keeps its own hint instead
		// of getColor's fallback 0.
		boolean hasCacheColorHint = a.hasValue(R.styleable.LoadingListView_cacheColorHint);
		int cacheColorHint = a.getColor(R.styleable.LoadingListView_cacheColorHint, 0);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		mListView = new ListView(context);
		if (hasCacheColorHint) {
			mListView.setCacheColorHint(cacheColorHint);
		}
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (emptyLayout != 0) {
			// Inflated against this layout but not attached, so the FrameLayout params from the
			// XML apply.
			mEmptyView = inflater.inflate(emptyLayout, this, false);
			addView(mEmptyView);
			mListView.setEmptyView(mEmptyView);
		}
		mLoadingLayout = inflater.inflate(loadingLayout, this, false);
		// Children added later are drawn on top, so the loading and failed layouts cover the list
		// and empty view.
		addView(mLoadingLayout);
		mLoadingFailedLayout = inflater.inflate(failedLayout, this, false);
		addView(mLoadingFailedLayout);

		// The footer goes in before any adapter is set.
		mLoadingMoreLayout = inflater.inflate(moreLayout, mListView, false);
		mLoadingMoreButton = mLoadingMoreLayout.findViewById(R.id.list_more_btn);
		mLoadingMoreProgress = mLoadingMoreLayout.findViewById(R.id.more_loading);
		// Passing false makes the footer row unselectable. Older platform versions throw if a
		// footer is added after setAdapter.
		mListView.addFooterView(mLoadingMoreLayout, null, false);

		// Starts in the list state with the footer showing its button.
		showListView();
		finishClickDefaultMoreLayout();
	}

	public ListView getListView() {
		return mListView;
	}

	public View getmLoadingFailedLayout() {
		return mLoadingFailedLayout;
	}

	public View getLoadingMoreLayout() {
		return mLoadingMoreLayout;
	}

	public View getLoadingMoreButton() {
		return mLoadingMoreButton;
	}

	public int getLoadingFailedVisibility() {
		return mLoadingFailedLayout.getVisibility();
	}

	public void showLoading() {
		showState(mLoadingLayout);
	}

	public void showLoadingFailed() {
		showState(mLoadingFailedLayout);
	}

	public void showListView() {
		// showState hides the empty view, so it must be re-attached afterwards.
		showState(mListView);
		if (mEmptyView != null) {
			// Lets the list decide again between itself and the empty view.
			mListView.setEmptyView(mEmptyView);
		}
	}

	private void showState(View shown) {
		mListView.setVisibility(shown == mListView ? View.VISIBLE : View.GONE);
		mLoadingLayout.setVisibility(shown == mLoadingLayout ? View.VISIBLE : View.GONE);
		mLoadingFailedLayout.setVisibility(shown == mLoadingFailedLayout ? View.VISIBLE : View.GONE);
		if (mEmptyView != null) {
			// Hidden in every state; only setEmptyView can make it visible again.
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the footer: the progress if a click is still being served, the button otherwise.
	 */
	public void showLoadingMoreLayout() {
		mLoadingMoreButton.setVisibility(mLoadingMore ? View.GONE : View.VISIBLE);
		mLoadingMoreProgress.setVisibility(mLoadingMore ? View.VISIBLE : View.GONE);
	}

	/**
	 * Empties the footer (the row itself stays in the list) and ends a pending click.
	 */
	public void hideLoadingMoreLayout() {
		// Clearing the flag means a later showLoadingMoreLayout shows the button, not the
		// progress.
		mLoadingMore = false;
		mLoadingMoreButton.setVisibility(View.GONE);
		mLoadingMoreProgress.setVisibility(View.GONE);
	}

	/**
	 * Called by the "more" button's listener. Returns false while an earlier click is still being
	 * served; otherwise switches the footer to its progress and returns true.
	 */
	public boolean onClickDefaultMoreLayout() {
		// Guards against a double tap starting a second load.
		if (mLoadingMore) {
			return false;
		}
		mLoadingMore = true;
		showLoadingMoreLayout();
		return true;
	}

	/**
	 * Puts the footer back to its button.
	 */
	public void finishClickDefaultMoreLayout() {
		mLoadingMore = false;
		showLoadingMoreLayout();
	}
}
