/*
 * Sends a user feedback form (fixed board id, title, comment and optional email) as a UTF-8 POST
 * in the background. Only the HTTP status of the reply is checked. The client is closed in finally
 * on every path that reaches the request.
 */
package com.netease.book.task;

import android.content.Context;

import com.netease.book.model.NeteasePostFeedBackInfo;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Returns 0 when the POST is answered 200 OK, and -1 otherwise.
 */
public class PostFeedBackTask extends BaseDataAsyncTask<NeteasePostFeedBackInfo, Void, Integer> {
    private static final String TAG = "PostFeedBackTask";

    public PostFeedBackTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected Integer doInBackground(NeteasePostFeedBackInfo... params) {
        // The -1 default also covers a null input, which returns before any request is built.
        Integer result = -1;
        if (params[0] == null) {
            return result;
        }
        
        NeteasePostFeedBackInfo feedBackInfo = params[0];
        String url = "http://m.bookapp.example/bbs/bbs_news/3g/feedback.do";
        Logger.i("url is " + url);
        
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("boardid", "readappfeedback"));
        postParams.add(new BasicNameValuePair("title", feedBackInfo.mTitle));
        postParams.add(new BasicNameValuePair("comment", feedBackInfo.mMessage));
        // The email field is sent only when it is non-null and non-empty.
        if(feedBackInfo.mEmail != null && !"".equals(feedBackInfo.mEmail)){
        	 postParams.add(new BasicNameValuePair("email", feedBackInfo.mEmail));
        }
        try {
        	// Any exception here, including a null response from the helper, is caught and yields
        	// -1.
        	result = HttpUtils.doHttpExecute(getHttpClient(), url, postParams, null, "POST", "UTF-8")
        			.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? 0 : -1;
        } catch (Exception e) {
            Logger.e(TAG, "doInBackground error!!!", e);
            result = -1;
        } finally {
            closeHttpClient();
        }
        return result;
    }
}
