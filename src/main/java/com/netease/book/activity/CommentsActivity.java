/*
 * Shows the hot and the latest threads of one book in a single ListView by swapping between two
 * CommentAdapters backed by mHotList and mLatestList. loadComments starts both fetches through
 * GetCommentListTask. The results come back through onPostExecute, keyed by task code, which fills
 * the matching list, switches the loading and failed layouts and decides whether the footer's more
 * button shows. Paging appends pages of latest threads starting at the current size of
 * mLatestList. A broadcast receiver expands hidden floors in both lists, and onDestroy unregisters
 * it and detaches the running tasks.
 */
package com.netease.book.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.book.R;
import com.netease.book.adapter.CommentAdapter;
import com.netease.book.app.BookApplication;
import com.netease.book.model.PostCommentInfo;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.GetCommentListTask;
import com.netease.book.task.PostCommentTask;
import com.netease.book.util.Constant;
import com.netease.util.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The comments of one book (extras comments_id = thread id, board_id, book_name): the hot and the
 * latest threads, switched with the top button, each thread shown as its latest comment over its
 * earlier floors. The bottom bar posts a new comment to the thread, or a reply quoting the thread
 * last tapped in the list.
 */
public class CommentsActivity extends BaseActivity {
	/**
	 * Placeholders in order: board id, thread id, start offset and page size, as loadComments and
	 * getLatestUrl fill them.
	 */
	private static final String URL_HOT_COMMENTS = "http://comment.api.bookapp.example/api/json/post/list/hot/%s/%s/%d/%d";
	private static final String URL_LATEST_COMMENTS = "http://comment.api.bookapp.example/api/json/post/list/normal/%s/%s/%d/%d";
	private static final float COMMENT_TEXT_SIZE = 16;

	private String mThreadId;
	private String mBoardId;
	/**
	 * Post id of the thread last tapped; null posts a plain comment, any other value a quoted
	 * reply. Cleared after a successful post.
	 */
	private String mQuotePostId;

	private ListView mListView;
	private View mLoadingLayout;
	private View mFailedLayout;
	private Button mModeSwitcher;
	private Button mMoreButton;
	private View mMoreProgress;
	private EditText mCommentEdit;
	private Button mPostButton;
	private ProgressDialog mPostDialog;

	private ArrayList<HashMap<String, Object>> mHotList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mLatestList = new ArrayList<HashMap<String, Object>>();
	private CommentAdapter mHotAdapter;
	private CommentAdapter mLatestAdapter;
	/**
	 * Which adapter is in the list; it decides the switcher text and whether the more button may
	 * show.
	 */
	private boolean mShowHot;
	/**
	 * True when the last latest page came back full, that is with at least LATEST_COMMENT_NUMS
	 * threads.
	 */
	private boolean mHasMore;

	private GetCommentListTask mHotTask;
	private GetCommentListTask mLatestTask;
	private GetCommentListTask mMoreTask;
	private PostCommentTask mPostTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_comments);
		mThreadId = getIntent().getStringExtra("comments_id");
		mBoardId = getIntent().getStringExtra("board_id");
		String bookName = getIntent().getStringExtra("book_name");

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.comments_title_front) + bookName
				+ getString(R.string.comments_title_last));
		mListView = (ListView) findViewById(R.id.list_commnet_content);
		mLoadingLayout = findViewById(R.id.comments_loading_layout);
		mFailedLayout = findViewById(R.id.comments_failed_layout);
		mModeSwitcher = (Button) findViewById(R.id.mode_switcher);
		mCommentEdit = (EditText) findViewById(R.id.edit_reply_edittext);
		mPostButton = (Button) findViewById(R.id.btn_post_comment_button);

		View moreView = getLayoutInflater().inflate(R.layout.comment_more_layout, null);
		mMoreButton = (Button) moreView.findViewById(R.id.list_more_btn);
		mMoreProgress = moreView.findViewById(R.id.list_more_pb);
		// The footer is added before showLatest sets the first adapter, which older platform
		// versions require. Its null data and false flag keep it from being a selectable item.
		mListView.addFooterView(moreView, null, false);

		mHotAdapter = new CommentAdapter(this, mHotList);
		mLatestAdapter = new CommentAdapter(this, mLatestList);
		mHotAdapter.setTextSize(COMMENT_TEXT_SIZE);
		mLatestAdapter.setTextSize(COMMENT_TEXT_SIZE);
		showLatest();

		mModeSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowHot) {
					showLatest();
				} else {
					showHot();
				}
			}
		});
		mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second page request cannot start; updateMoreButton enables it
				// again once the result arrives.
				mMoreButton.setEnabled(false);
				mMoreProgress.setVisibility(View.VISIBLE);
				mMoreTask = new GetCommentListTask(CommentsActivity.this,
						DataAsyncTask.TASK_GET_LATEST_COMMENT_CONTENT, CommentsActivity.this);
				// The next page starts at the number of threads already held, so with 20 threads
				// loaded the request asks from offset 20.
				mMoreTask.execute(getLatestUrl(mLatestList.size()), Constant.NEWPOSTS_TAG);
			}
		});
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadComments();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition gives null for the footer, which was added with null data.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				if (item == null) {
					return;
				}
				// Tapping a thread sets up a quoted reply: its post id is kept for postComment,
				// and the hint shows the F_TAG value of entry 0 of its "all" list.
				HashMap<String, Object> latest = ((ArrayList<HashMap<String, Object>>) item.get("all")).get(0);
				mQuotePostId = (String) item.get(Constant.P_TAG);
				mCommentEdit.setHint(getString(R.string.reply_comment) + latest.get(Constant.F_TAG));
				mCommentEdit.requestFocus();
			}
		});
		mPostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});

		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(mReceiver, new IntentFilter(Constant.ACTION_COMMENT_HIDE));
		loadComments();
	}

	private String getLatestUrl(int start) {
		return String.format(URL_LATEST_COMMENTS, mBoardId, mThreadId, start,
				Constant.LATEST_COMMENT_NUMS);
	}

	private void loadComments() {
		// Running tasks from an earlier load are cancelled so their late results cannot overwrite
		// the new ones.
		cancelTasks();
		mLoadingLayout.setVisibility(View.VISIBLE);
		mFailedLayout.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mHotTask = new GetCommentListTask(this, DataAsyncTask.TASK_GETCOMMENT_COUNTS, this);
		// The hot list is one page of HOT_COMMENT_NUMS threads from offset 0.
		mHotTask.execute(String.format(URL_HOT_COMMENTS, mBoardId, mThreadId, 0,
				Constant.HOT_COMMENT_NUMS), Constant.HOTPOSTS_TAG);
		loadLatest();
	}

	/**
	 * Reloads the first latest page. A running more request is cancelled, since its page would
	 * otherwise be appended to a list that is about to be reset.
	 */
	private void loadLatest() {
		if (mLatestTask != null) {
			mLatestTask.cancel(true, true);
		}
		if (mMoreTask != null) {
			mMoreTask.cancel(true, true);
			mMoreTask = null;
		}
		mLatestTask = new GetCommentListTask(this, DataAsyncTask.TASK_GET_COMMENT_CONTENT, this);
		mLatestTask.execute(getLatestUrl(0), Constant.NEWPOSTS_TAG);
	}

	private void showHot() {
		mShowHot = true;
		mModeSwitcher.setText(R.string.latest_comment);
		mListView.setAdapter(mHotAdapter);
		updateMoreButton();
	}

	private void showLatest() {
		mShowHot = false;
		mModeSwitcher.setText(R.string.hot_comment);
		mListView.setAdapter(mLatestAdapter);
		updateMoreButton();
	}

	/**
	 * Only the latest threads page; the hot list is a single page.
	 */
	private void updateMoreButton() {
		mMoreButton.setEnabled(true);
		mMoreProgress.setVisibility(View.GONE);
		mMoreButton.setVisibility(!mShowHot && mHasMore ? View.VISIBLE : View.GONE);
	}

	private void postComment() {
		// Trimmed, so a body of only spaces counts as empty and is refused with a tip.
		String body = mCommentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(body)) {
			Tips(R.string.str_post_commnet_null);
			return;
		}
		BookApplication app = (BookApplication) getApplication();
		PostCommentInfo info = new PostCommentInfo();
		info.mBoard = mBoardId;
		info.mThreadid = mThreadId;
		info.mBody = body;
		// An empty user id is sent when nobody is logged in.
		info.mUserid = app.isLogin() ? app.getUserAccount() : "";
		info.mQuote = mQuotePostId;
		info.mReplyWithQuote = mQuotePostId != null;
		mPostTask = new PostCommentTask(this, DataAsyncTask.TASK_POST_COMMENT, this);
		mPostTask.execute(info);
	}

	/**
	 * CommentAdapter broadcasts a tapped hidden-floors placeholder with its whole item; the item
	 * shown here is found by the post id and shows all of its floors from then on.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HashMap<String, Object> data = (HashMap<String, Object>) intent
					.getSerializableExtra("floorData");
			if (data == null) {
				return;
			}
			// Items are matched by post id because the broadcast carries a serialized copy, not
			// the list's own map.
			Object postId = data.get(Constant.P_TAG);
			expandFloors(mHotList, postId);
			expandFloors(mLatestList, postId);
			mHotAdapter.notifyDataSetChanged();
			mLatestAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * For each item whose P_TAG equals postId, points the "list" entry of its
	 * "latestCommentsLayout" map at the full "all" list and sets "pos" to -1. A null postId
	 * matches nothing, and both lists are scanned because one post can sit in each.
	 */
	private void expandFloors(ArrayList<HashMap<String, Object>> list, Object postId) {
		for (HashMap<String, Object> item : list) {
			if (postId != null && postId.equals(item.get(Constant.P_TAG))) {
				HashMap<String, Object> layout = (HashMap<String, Object>) item
						.get("latestCommentsLayout");
				layout.put("list", item.get("all"));
				layout.put("pos", Integer.valueOf(-1));
			}
		}
	}

	@Override
	public void onPreExecute(int what) {
		// Only posting shows a dialog; it is indeterminate and cannot be cancelled, and the post
		// button stays off until the answer comes.
		if (what == DataAsyncTask.TASK_POST_COMMENT) {
			mPostButton.setEnabled(false);
			mPostDialog = ProgressDialog.show(this, null,
					getString(R.string.str_post_comment_ing), true, false);
		}
	}

	@Override
	public void onPostExecute(int what, Object o) {
		ArrayList<HashMap<String, Object>> result = null;
		switch (what) {
		// A null hot result just leaves the hot list empty; only the first latest page decides
		// whether the failed layout shows.
		case DataAsyncTask.TASK_GETCOMMENT_COUNTS:
			result = (ArrayList<HashMap<String, Object>>) o;
			mHotList.clear();
			if (result != null) {
				mHotList.addAll(result);
			}
			mHotAdapter.notifyDataSetChanged();
			break;
		case DataAsyncTask.TASK_GET_COMMENT_CONTENT:
			result = (ArrayList<HashMap<String, Object>>) o;
			mLoadingLayout.setVisibility(View.GONE);
			// Without a first latest page the failed layout with its retry button replaces the
			// list.
			if (result == null) {
				mListView.setVisibility(View.GONE);
				mFailedLayout.setVisibility(View.VISIBLE);
				break;
			}
			mFailedLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mLatestList.clear();
			mLatestList.addAll(result);
			mLatestAdapter.notifyDataSetChanged();
			// A page shorter than LATEST_COMMENT_NUMS hides the more button; with a page size of
			// 10, a page of 7 threads sets mHasMore false.
			mHasMore = result.size() >= Constant.LATEST_COMMENT_NUMS;
			updateMoreButton();
			if (result.isEmpty()) {
				Tips(R.string.str_null_comments);
			}
			break;
		case DataAsyncTask.TASK_GET_LATEST_COMMENT_CONTENT:
			result = (ArrayList<HashMap<String, Object>>) o;
			// A failed page keeps the threads already shown, and updateMoreButton below enables
			// the button again so the tap can be repeated.
			if (result == null) {
				Tips(R.string.load_failed);
			} else {
				mLatestList.addAll(result);
				mLatestAdapter.notifyDataSetChanged();
				mHasMore = result.size() >= Constant.LATEST_COMMENT_NUMS;
				if (!mHasMore) {
					Tips(R.string.str_no_more_comment);
				}
			}
			updateMoreButton();
			break;
		case DataAsyncTask.TASK_POST_COMMENT:
			mPostButton.setEnabled(true);
			mPostDialog.dismiss();
			PostCommentTask.PostCommentStatus status = (PostCommentTask.PostCommentStatus) o;
			// A missing status or code counts as failure, and the code "1" as success.
			if (status == null || status.mCodeStatus == null) {
				Tips(R.string.str_post_comment_fail);
			} else if ("1".equals(status.mCodeStatus)) {
				Tips(R.string.str_post_comment_success);
				mCommentEdit.setText("");
				mCommentEdit.setHint(null);
				mQuotePostId = null;
				// The new comment heads the latest threads once they are read again.
				showLatest();
				loadLatest();
			} else {
				// Any other code shows the message the server returned.
				Tips(status.mMessage);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each field is nulled after cancelling so later checks see no running task.
	 */
	private void cancelTasks() {
		if (mHotTask != null) {
			mHotTask.cancel(true, true);
			mHotTask = null;
		}
		if (mLatestTask != null) {
			mLatestTask.cancel(true, true);
			mLatestTask = null;
		}
		if (mMoreTask != null) {
			mMoreTask.cancel(true, true);
			mMoreTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		cancelTasks();
		// A comment being sent is not dropped; only its answer is no longer shown.
		if (mPostTask != null) {
			mPostTask.setCallback(null);
		}
		if (mPostDialog != null) {
			mPostDialog.dismiss();
		}
		super.onDestroy();
	}
}
