/*
 * Fetches the comment total of one thread on the task's background thread. The URL is built from
 * the first params' board id and reply id, then the JSON answer is fetched through HttpUtils.
 */
package com.netease.book.task;

import android.content.Context;

import com.netease.book.model.CommentParams;
import com.netease.book.util.Constant;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONObject;

/**
 * Reads the number of comments of a book's thread: GET .../thread/total/{board}/{threadid},
 * answered with {"replyCount":N}. The result is an Integer, 0 when the count cannot be read.
 */
public class GetCommentCountTask extends BaseDataAsyncTask<CommentParams, Void, Integer> {
    private static final String TAG = "GetCommentCountTask";

    public GetCommentCountTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected Integer doInBackground(CommentParams... params) {
        // Stays 0 for a null response or any exception, so a failed request looks the same as a
        // thread with no comments.
        int count = 0;
        // Only the first params entry is read.
        CommentParams commentParams = params[0];
        String url = String.format("http://comment.api.bookapp.example/api/json/thread/total/%s/%s",
                commentParams.mReplyBoardId, commentParams.mReplyId);
        Logger.i("url is " + url);
        try {
            JSONObject jsonObj = HttpUtils.getHttpJSONObjectResult(getHttpClient(), url, null, "GET");
            if (jsonObj != null) {
                count = jsonObj.getInt(Constant.REPLYCOUNT_TAG);
            }
        } catch (Exception e) {
            Logger.e(TAG, "doInBackground error!!!", e);
        } finally {
            // Runs on every path, after success or failure.
            closeHttpClient();
        }
        return count;
    }
}
