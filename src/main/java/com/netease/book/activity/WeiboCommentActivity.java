/*
 * Lists microblog search results for the query passed as the "weibo_comment_key_query" extra, and
 * lets the user post a new status of up to 163 characters. Loading runs through
 * GetWeiboCommentTask: refresh clears the cached rows in BookContentProvider and fetches page 1,
 * and the more button fetches later pages. onPreExecute and onPostExecute receive each task's code
 * and result. The list reads its rows from a cursor over the provider's table, and the same cursor
 * drives the page counter in setPageStart. Posting runs on a plain thread that reports through
 * UIHandler, which shows and closes a progress dialog.
 */
package com.netease.book.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.book.R;
import com.netease.book.adapter.WeiboCommentAdapter;
import com.netease.book.db.BookContentProvider;
import com.netease.book.task.DataAsyncTask;
import com.netease.book.task.GetWeiboCommentTask;
import com.netease.book.view.LoadingListView;
import com.netease.book.weibo.ShareAccountSetting;
import com.netease.util.NetUtils;
import com.netease.util.PrefHelper;
import com.netease.util.activity.BaseActivity;

import t4j.TBlog;
import t4j.TBlogException;

public class WeiboCommentActivity extends BaseActivity implements OnItemClickListener {
    private LoadingListView mWeiboListView;
    /**
     * Codes for UIHandler: SEND shows the progress dialog, while SUCCESS and FAIL close it and
     * show a toast.
     */
    private static final int MESSAGE_SEND_WEIBO = 0;
    private static final int MESSAGE_SEND_WEIBO_SUCCESS = 1;
    private static final int MESSAGE_SEND_WEIBO_FAIL = 2;
    
    /**
     * Cursor over the cached rows, shared by the adapter and setPageStart, and closed in
     * onDestroy.
     */
    private Cursor cursor;
    Context mContext;
    private Button sendWeibo;
    private EditText weiboText;
    private TextView textNum;

    /**
     * Page number for the next more request; reset to 0 in refresh and recomputed from the cached
     * row count before each more load.
     */
    private int mPageStart = 0;
    private String mQuery;

    private WeiboCommentAdapter mAdapter;
    /**
     * Initial and more loads are held separately so cancelLoadingTask can stop both.
     */
    private GetWeiboCommentTask bookCommentTask;
    private GetWeiboCommentTask bookCommentMoreTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_book_comment_layout);
        mContext = this;
        // Passed unchanged to every task; it is null if the extra is absent.
        mQuery = getIntent().getStringExtra("weibo_comment_key_query");
        setUpViews();
        refresh();
    }
    private void setUpViews() {
        mWeiboListView = (LoadingListView) findViewById(R.id.weibo_list);
        mWeiboListView.getListView().setOnItemClickListener(this);
        sendWeibo = (Button)findViewById(R.id.submit);
        weiboText = (EditText)findViewById(R.id.comments);
        textNum = (TextView)findViewById(R.id.last_text_number);
        weiboText.addTextChangedListener(watcher);
        // Starts at the 163-character limit; the watcher counts down from it.
        textNum.setText(String.valueOf(163));
        
        mWeiboListView.getLoadingMoreButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Proceeds only when onClickDefaultMoreLayout returns true; the page is computed
                // from the cached rows before 20 more are requested.
                if (mWeiboListView.onClickDefaultMoreLayout()) {
                    setPageStart();
                    startLoadingMoreTask(mQuery, mPageStart, 20);
                }
            }
        });
        sendWeibo.setOnClickListener(new OnClickListener() {         
            @Override
            public void onClick(View v) {
                // Sent before the thread starts, so SEND is queued ahead of any SUCCESS or FAIL on
                // the same queue, and the dialog exists before either is handled.
                UIHandler.sendEmptyMessage(MESSAGE_SEND_WEIBO);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String status = weiboText.getText().toString();
                        // Missing tokens default to empty strings, and TBlog is given whatever is
                        // stored.
                        String token=PrefHelper.getString(mContext, "netease_oauth_token","");
                        String tokenSecret=PrefHelper.getString(mContext, "netease_oauth_token_secret","");
                        TBlog t = new TBlog();
                        // On a CMWAP connection, requests go through a fixed HTTP proxy.
                        if (NetUtils.isCMWAP(mContext)) {
                            t.setHttpProxy("10.0.0.172", 80);
                        }
                        t.setToken(token, tokenSecret);
                        // The length check below uses the trimmed text, whereas the counter in
                        // watcher counts untrimmed characters.
                        if(null != status) {
                            status = status.trim();
                            // Empty text or text over 163 characters after trimming is not sent
                            // and counts as FAIL, which closes the progress dialog.
                            if(!status.equals("")&&status.length()<=163)
                                try {
                                   t.updateStatus(status);
                                   UIHandler.sendEmptyMessage(MESSAGE_SEND_WEIBO_SUCCESS);
                            } catch (TBlogException e) {
                                // A TBlogException still reports FAIL, so the dialog closes.
                                UIHandler.sendEmptyMessage(MESSAGE_SEND_WEIBO_FAIL);
                                e.printStackTrace();
                            }
                            else UIHandler.sendEmptyMessage(MESSAGE_SEND_WEIBO_FAIL);
                        }
                    }
                }).start();
            }
        });
    }

    private void refresh() {
        // Deleting the cached rows before loading page 1 means the next cursor holds only this
        // load's results.
        mPageStart = 0;
        finishClickMoreNotify();
        mWeiboListView.showLoadingMoreLayout();
        getContentResolver().delete(BookContentProvider.WeiboCommentDbHelper.getUri(), null, null);
        startLoadingTask(mQuery, 1, 20);
    }

    private void startLoadingTask(String query, int page, int perPage) {
        // Both pending loads are cancelled and released before the new one starts.
        cancelLoadingTask();
        bookCommentTask = new GetWeiboCommentTask(mContext, DataAsyncTask.TASK_GET_WEIBO_COMMENT, this);
        bookCommentTask.execute(query, page, perPage);
    }

    private String getUrl(String query, int page, int numberPerPage) {
        return String.format("http://api.t.163.com/1/statuses/search.json?q=%s&page=%s&per_page=%s", query,
                String.valueOf(page), String.valueOf(numberPerPage));
    }

    private void setAdapter() {
        if (mAdapter != null) {
            mWeiboListView.getListView().setAdapter(mAdapter);
        }
        // With no adapter or no rows there is nothing to page through, so the more button is
        // hidden.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mWeiboListView.hideLoadingMoreLayout();
        }
    }

    private void setPageStart() {
        // The cursor is queried lazily and reused while it stays open.
        if (cursor == null || cursor.isClosed()) {
            cursor = getContentResolver().query(BookContentProvider.WeiboCommentDbHelper.getUri(), null, null, null, null);
        }
        // Uses integer division on cached rows: the page after the full pages held, as the first
        // load asks for page 1. For example, 20 rows gives 2 and 40 rows gives 3.
        mPageStart = cursor.getCount() / 20 + 1;
    }

    private void cancelLoadingTask() {
        if (bookCommentTask != null) {
            // Both arguments are true; the reference is dropped afterwards whether or not a task
            // existed.
            bookCommentTask.cancel(true, true);
        }
        bookCommentTask = null;
        if (bookCommentMoreTask != null) {
            bookCommentMoreTask.cancel(true, true);
        }
        bookCommentMoreTask = null;
    }

    /**
     * Used when a more load returns RESULT_NO_MORE: hides the more button and recomputes the page
     * from the rows now cached.
     */
    private void noMoreNotify() {
        Tips(R.string.no_more_content);
        mWeiboListView.hideLoadingMoreLayout();
        setPageStart();
    }

    /**
     * On a failed more load the button stays, and the page is recomputed; with no new rows cached,
     * a retry asks for the same page again.
     */
    private void noMoreErrorNotify() {
        Tips(R.string.load_failed);
        setPageStart();
    }

    private void startLoadingMoreTask(String query, int page, int perPage) {
        // Unlike startLoadingTask, this does not cancel first; its result arrives as
        // TASK_GET_WEIBO_COMMENT_MORE.
        bookCommentMoreTask = new GetWeiboCommentTask(mContext, DataAsyncTask.TASK_GET_WEIBO_COMMENT_MORE, this);
        bookCommentMoreTask.execute(query, page, perPage);
    }

    private void showFailedView() {
        mWeiboListView.showLoadingFailed();
    }

    protected void finishClickMoreNotify() {
        mWeiboListView.finishClickDefaultMoreLayout();
    }
    private void showListView() {
        mWeiboListView.showListView();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
     
    @Override
    public void onPostExecute(int what, Object o) {
        super.onPostExecute(what, o);
        // The task result must be an Integer; RESULT_NOT_BIND from either task sends the user to
        // ShareAccountSetting.
        int result = (Integer) o;
        if (result == GetWeiboCommentTask.RESULT_NOT_BIND) {
            Tips(R.string.go_to_bind, 0);
            startActivity(new Intent(mContext, ShareAccountSetting.class));
        }
        else {
            switch (what) {
            case DataAsyncTask.TASK_GET_WEIBO_COMMENT:
                if (result == GetWeiboCommentTask.RESULT_FAIL) {
                    showFailedView();
                } else {
                    showListView();
                    // Requeried after a successful first load; fewer than 20 rows, for example 12,
                    // means page 1 was not full, so the more button is hidden.
                    cursor = getContentResolver().query(BookContentProvider.WeiboCommentDbHelper.getUri(), null, null, null, null);
                   
                    if (cursor.getCount() < 20) {
                        mWeiboListView.hideLoadingMoreLayout();
                    } else {
                        mWeiboListView.showLoadingMoreLayout();
                    }
                    // The adapter wraps this cursor; later more loads do not replace the adapter.
                    mAdapter = new WeiboCommentAdapter(mContext, cursor, true);
                    setAdapter();
                }
                break;
            case DataAsyncTask.TASK_GET_WEIBO_COMMENT_MORE:
                // Fail and no-more both show a tip, but only no-more hides the more button; fail
                // and success end the button's click state here, while no-more does not.
                if (result == GetWeiboCommentTask.RESULT_FAIL) {
                    noMoreErrorNotify();
                    finishClickMoreNotify();
                } else if (result == GetWeiboCommentTask.RESULT_NO_MORE) {
                    noMoreNotify();
                } else {
                    finishClickMoreNotify();
                }
                break;
            }
        }
    }
    @Override
    public void onPreExecute(int what) {
        super.onPreExecute(what);
        // Only the initial load shows the full loading view; a more load shows nothing here.
        switch (what) {
        case DataAsyncTask.TASK_GET_WEIBO_COMMENT:
            mWeiboListView.showLoading();
            break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared cursor, then cancels any running loads.
        if (cursor != null) {
            cursor.close();
        }
        cancelLoadingTask();
    }
    private TextWatcher watcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Shows the characters left, for example 150 typed leaves 13; the tip appears only at
            // exactly 163, not beyond.
            int length = s.length();
            textNum.setText(String.valueOf(163-length));
            if (length==163)
                Tips(R.string.tips_max_count);
        }
        
    };
    private Handler UIHandler = new Handler() {
        // Kept across messages so SUCCESS or FAIL can close the dialog that SEND opened; each send
        // creates a new dialog.
        ProgressDialog dialog;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_SEND_WEIBO:
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(mContext.getResources().getString(R.string.weibo_send_dialog_message));
                dialog.show();
                break;
            case MESSAGE_SEND_WEIBO_SUCCESS:
                dialog.cancel();
                dialog.dismiss();
                Toast.makeText(mContext, R.string.weibo_send_success, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_SEND_WEIBO_FAIL:
                dialog.cancel();
                dialog.dismiss();
                Toast.makeText(mContext, R.string.weibo_send_fail, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
}
