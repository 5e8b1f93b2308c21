/*
 * Posts a comment to a comment API in the background and reports the JSON "code" the server
 * returns, with its "errMsg" when the code is not "1". Before the request it overwrites the
 * caller's nickname with the app name and hidename with "false". The quote is sent only when the
 * comment is marked as a reply with quote. It returns null for a null input or any exception, and
 * a status with null fields when the reply is null or has no code.
 */
package com.netease.book.task;

import android.content.Context;

import com.netease.book.R;
import com.netease.book.model.PostCommentInfo;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostCommentTask extends BaseDataAsyncTask<PostCommentInfo, Void, PostCommentTask.PostCommentStatus> {
    private static final String TAG = "PostCommentTask";
    
    /**
     * Inner (non-static) class, so each instance needs an enclosing PostCommentTask. mCodeStatus
     * holds the server's code text, and mMessage is filled only when that code is not "1".
     */
    public class PostCommentStatus{
		public String mCodeStatus;
    	public String mMessage;
    }

    public PostCommentTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected PostCommentStatus doInBackground(PostCommentInfo... params) {
        PostCommentStatus status = null;
        if (params[0] != null) {
            PostCommentInfo commentInfo = params[0];
            // Writes into the PostCommentInfo passed in, so the caller's object also changes.
            commentInfo.mNickname = mContext.getResources().getString(R.string.app_name);
            commentInfo.mHidename = "false";
            String url = "http://comment.api.bookapp.example/api/jsonp/post/insert";
            Logger.i("url is " + url);
            Logger.i("mBoard:" + commentInfo.mBoard);
            Logger.i("mBody:" + commentInfo.mBody);
            Logger.i("mHidename:" + commentInfo.mHidename);
            Logger.i("mIp:" + commentInfo.mIp);
            Logger.i("mNickname:" + commentInfo.mNickname);
            Logger.i("mQuote:" + commentInfo.mQuote);
            Logger.i("mThreadid:" + commentInfo.mThreadid);
            Logger.i("mUserid:" + commentInfo.mUserid);
            Logger.i("mReplyWithQuote:" + commentInfo.mReplyWithQuote);
            try {
            	status = new PostCommentStatus();
            	List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            	postParams.add(new BasicNameValuePair("board", commentInfo.mBoard));
            	postParams.add(new BasicNameValuePair("threadid", commentInfo.mThreadid));
            	// Without this flag the quote field is left out of the form entirely rather than
            	// sent empty.
            	if(commentInfo.mReplyWithQuote){
            		postParams.add(new BasicNameValuePair("quote", commentInfo.mQuote));
            	}
            	postParams.add(new BasicNameValuePair("body", commentInfo.mBody));
            	postParams.add(new BasicNameValuePair("userid", commentInfo.mUserid));
            	postParams.add(new BasicNameValuePair("nickname", commentInfo.mNickname));
            	postParams.add(new BasicNameValuePair("ip", commentInfo.mIp));
            	postParams.add(new BasicNameValuePair("hidename", commentInfo.mHidename));
                JSONObject jsonObj = HttpUtils.getHttpJSONObjectResult(getHttpClient(), url, postParams, "POST");
                // A null reply or a missing or null "code" leaves both fields null, and the caller
                // still gets a non-null status.
                if(jsonObj != null){
                    if(!jsonObj.isNull("code")){
                    	String codeStatus = jsonObj.getString("code");
                    	status.mCodeStatus = codeStatus;
                    	// A non-"1" code without "errMsg" throws JSONException, which the catch
                    	// turns into a null result.
                    	if(!"1".equals(codeStatus)){
                    		status.mMessage = jsonObj.getString("errMsg");
                    	}
                        
                    }
                }
                Logger.i("code:" + status.mCodeStatus);
                Logger.i("message:" + status.mMessage);
            } catch (Exception e) {
                Logger.e(TAG, "doInBackground error!!!", e);
                status = null;
            } finally {
                closeHttpClient();
            }
        }
        return status;
    }
}
