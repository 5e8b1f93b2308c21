/*
 * Searches the microblog in the background and stores what it finds through the content provider,
 * reporting the outcome as one of the RESULT_ codes. The saved OAuth token and secret are checked
 * first. The query URL is then built and fetched, each status is parsed into a WeiboComment and
 * turned into ContentValues, and all rows go in through one bulkInsert call.
 */
package com.netease.book.task;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.netease.book.db.BookContentProvider;
import com.netease.book.model.WeiboComment;
import com.netease.book.util.Constant;
import com.netease.book.weibo.WeiboLogin;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.PrefHelper;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Searches the t4j microblog's statuses (Constant.URL_SEARCH_WEIBO) for params[0] (query), page
 * params[1], params[2] per page, once an account is bound, and adds the statuses found to
 * t_weibo_comment; a page shorter than asked is the last (RESULT_NO_MORE). Never returns null.
 */
public class GetWeiboCommentTask extends BaseDataAsyncTask<Object, Void, Integer> {
    private static final String TAG = "GetWeiboCommentTask";

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_NO_MORE = 2;
    public static final int RESULT_NOT_BIND = 3;

    public GetWeiboCommentTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        try {
            // The empty defaults make a missing preference count as not bound, and this check
            // comes before any network call.
            String token = PrefHelper.getString(mContext, WeiboLogin.NETEASE_OAUTH_TOKEN, "");
            String tokenSecret = PrefHelper.getString(mContext, WeiboLogin.NETEASE_OAUTH_TOKEN_SECRET, "");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSecret)) {
                return RESULT_NOT_BIND;
            }
            // Only the query is URL-encoded; the page and the page size go in as their string
            // values. params[0] must be a String and params[2] an Integer, otherwise a
            // ClassCastException ends in RESULT_FAIL.
            String url = String.format(Constant.URL_SEARCH_WEIBO, URLEncoder.encode((String) params[0], "UTF-8"),
                    String.valueOf(params[1]), String.valueOf(params[2]));
            JSONObject result = HttpUtils.getHttpJSONObjectResult(getHttpClient(), url, null, "GET");
            if (result == null) {
                return RESULT_FAIL;
            }
            JSONArray results = result.getJSONArray(WeiboComment.RESULTS);
            // An empty page ends the search without touching the database.
            if (results.length() == 0) {
                return RESULT_NO_MORE;
            }
            // Every status on the page is parsed before any row is inserted, so one parse error
            // inserts nothing.
            ContentValues[] values = new ContentValues[results.length()];
            for (int i = 0; i < values.length; i++) {
                WeiboComment comment = new WeiboComment();
                comment.readFromJSONObject(results.getJSONObject(i));
                values[i] = comment.generateContentValues();
            }
            mContext.getContentResolver().bulkInsert(
                    BookContentProvider.WeiboCommentDbHelper.getUri(), values);
            // Example: with 20 asked for, 20 rows gives RESULT_OK and 13 rows gives
            // RESULT_NO_MORE.
            return values.length < (Integer) params[2] ? RESULT_NO_MORE : RESULT_OK;
        } catch (Exception e) {
            Logger.e(TAG, "search failed", e);
            return RESULT_FAIL;
        } finally {
            // Runs on every return, including the not-bound one that comes before any request.
            closeHttpClient();
        }
    }
}
