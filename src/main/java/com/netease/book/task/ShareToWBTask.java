/*
 * Posts a text message, optionally with an image, to one of three microblog services in the
 * background and reduces the outcome to one integer status. doInBackground reads only the first
 * ShareMsgInfo and sends it by its type field: 0, 1 and 2 each go to one posting method. A null
 * first element or any other type returns -1. Each posting method sets up its client with consumer
 * credentials and the user's token pair, sends the message, and maps success or the service's
 * error text to SHARE_OK, SHARE_FAIL, SIGN_ERROR or SHARE_REPEAT.
 */
package com.netease.book.task;

import android.content.Context;
import android.text.TextUtils;

import com.netease.book.weibo.EditWeiboActivity;
import com.netease.book.weibo.QWeiboSyncApi;
import com.netease.book.weibo.QWeiboType;
import com.netease.util.NetUtils;
import com.netease.util.PicUtils;
import com.netease.util.task.BaseDataAsyncTask;

import t4j.TBlog;
import t4j.TBlogException;

import weibo4android.Weibo;
import weibo4android.http.ImageItem;
import weibo4android.org.json.JSONObject;

public class ShareToWBTask extends BaseDataAsyncTask<EditWeiboActivity.ShareMsgInfo, Void, Integer>{

    private static final String TAG = "ShareToWBTask";
    private static final String RESPONSE_200_OK = "200 OK";
    private static final String RESPONSE_SINA_REPEAT_ERROR = "40025";
    private static final String RESPONSE_QQ_REPEAT_ERROR = "13";
    private static final String RESPONSE_SINA_SIGN_ERROR = "40072";
    private static final String RESPONSE_QQ_SIGN_ERROR = "check sign error";
    private static final String RESPONSE_QQ_OK = "ok";
    private static final String RESPONSE_QQ_0_OK = "0";
    
    private static final String CMWAP_PROXY_IP = "10.0.0.172";
    private static final int CMWAP_PROXY_PORT = 80;
    
    private static final String PARAM_PIC = "pic";
    private static final String PARAM_MSG = "msg";
    private static final String PARAM_ERRCODE = "errcode";
    
    public static final int SHARE_OK = 0;
    public static final int SHARE_FAIL = 1;
    public static final int SIGN_ERROR = 2;
    public static final int SHARE_REPEAT = 3;
    
	/**
	 * The context reaches the base class and is read back as mContext by the CMWAP checks in the
	 * posting methods.
	 */
	public ShareToWBTask(Context context, int taskType, DataAsyncCallback callback) {
		super(context, taskType, callback);
	}

	@Override
	protected Integer doInBackground(EditWeiboActivity.ShareMsgInfo... params) {
		if(params[0] == null){
			return -1;
		}else{
			// Stays -1 when type is outside 0 to 2, a value distinct from all four status
			// constants.
			int result = -1;
			switch(params[0].type){
			case 0:
				result = postEditMessage4Netease(params[0].msg, params[0].t, params[0].s);
				break;
			case 1:
				result = postEditMessage4Sina(params[0].msg, params[0].t, params[0].s, params[0].img);
				break;
			case 2:
				result = postEditMessage4QQ(params[0].msg, params[0].t, params[0].s, params[0].img);
				break;
			}
			return result;
		}
	}
	
	private int postEditMessage4Netease(String message, String token, String tokenSecret){
        int result = -1;
        try {
            // Set before the TBlog is constructed; system properties are process-wide, so they
            // remain set after this call returns.
            System.setProperty("tblog4j.oauth.consumerKey", "YOUR_NETEASE_CONSUMER_KEY");
            System.setProperty("tblog4j.oauth.consumerSecret", "YOUR_NETEASE_CONSUMER_SECRET");
            System.setProperty("tblog4j.debug", "false");
            TBlog tblog = new TBlog();
            // On a CMWAP connection requests go through the fixed proxy, otherwise they go direct.
            if (NetUtils.isCMWAP(mContext)) {
                tblog.setHttpProxy(CMWAP_PROXY_IP, CMWAP_PROXY_PORT);
            }
            tblog.setToken(token, tokenSecret);
            tblog.updateStatus(message);
            // Only TBlogException is caught here; any other exception leaves this method, so this
            // path yields only SHARE_OK or SHARE_FAIL.
            result = SHARE_OK;
        } catch (TBlogException e) {
            //NOTE: 上传TBlogException却是是200 OK, 需要过滤
            if (!e.toString().contains(RESPONSE_200_OK)) {
            	result = SHARE_FAIL;
            } else {
            	result = SHARE_OK;
            }
        }
        return result;
	}
	
	private int postEditMessage4Sina(String message, String token, String tokenSecret, String img){
		int result = -1;
        // The static Weibo fields are assigned first and then mirrored into system properties, all
        // before the client below is created.
        Weibo.CONSUMER_KEY = "YOUR_SINA_APP_KEY";
        Weibo.CONSUMER_SECRET = "YOUR_SINA_APP_SECRET";
        System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
        System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
        Weibo weibo;
		try {
			weibo = new Weibo();
            weibo.setToken(token, tokenSecret);
            if (NetUtils.isCMWAP(mContext)) {
                weibo.setHttpProxy(CMWAP_PROXY_IP, CMWAP_PROXY_PORT);
            }
			// With an image path the file is read into bytes and uploaded as the "pic" part; a
			// null or empty path posts text only.
			if(!TextUtils.isEmpty(img)) {
				byte[] content = PicUtils.readFileImage(img);
				ImageItem pic = new ImageItem(PARAM_PIC, content);
				weibo.uploadStatus(message, pic);
			}
			else {
				weibo.updateStatus(message);
			}
			result = SHARE_OK;
		} catch (Exception e) {
			e.printStackTrace();
			// The error code is matched as a substring of the exception's text, so repeat is
			// tested before sign error and anything else becomes SHARE_FAIL.
			if(e.toString().contains(RESPONSE_SINA_REPEAT_ERROR)){
				result = SHARE_REPEAT;
			}else if(e.toString().contains(RESPONSE_SINA_SIGN_ERROR)){
				result = SIGN_ERROR;
			}else{
				result = SHARE_FAIL;
			}
		}
		return result;
	}
	
	private int postEditMessage4QQ(String message, String token, String tokenSecret, String img){
		int result = -1;
		try{
			QWeiboSyncApi api = new QWeiboSyncApi();
	        String customKey = "YOUR_QQ_APP_KEY";
	        String customSecret = "YOUR_QQ_APP_SECRET";
	        String response = null;
	        // An empty or null image path is passed on as "", never as null.
	        if(!TextUtils.isEmpty(img)){
	            response = api.publishMsg(customKey, customSecret, token, tokenSecret, message, img, QWeiboType.ResultType.ResultType_Json);
	        }else{
	            response = api.publishMsg(customKey, customSecret, token, tokenSecret, message, "", QWeiboType.ResultType.ResultType_Json);
	        }
	        
	        // A null response counts as SHARE_FAIL without parsing.
	        if(response != null){
	            JSONObject jobj = new JSONObject(response);
	            // Tests run in order, and the first match wins: msg equal to "ok", then msg equal
	            // to the sign-error text, then errcode for repeat, then errcode "0" also as
	            // success. Text that is not valid JSON throws and ends in the catch as SHARE_FAIL.
	            if(jobj.getString(PARAM_MSG).equals(RESPONSE_QQ_OK)){
	                result = SHARE_OK;
	            }else if(jobj.getString(PARAM_MSG).equals(RESPONSE_QQ_SIGN_ERROR)){
	                result = SIGN_ERROR;
	            }else if(jobj.getString(PARAM_ERRCODE).equals(RESPONSE_QQ_REPEAT_ERROR)){
	                result = SHARE_REPEAT;
	            }else if(jobj.getString(PARAM_ERRCODE).equals(RESPONSE_QQ_0_OK)){
	                result = SHARE_OK;
	            }else{
	            	result = SHARE_FAIL;
	            }
	        }else{
	        	result = SHARE_FAIL;
	        }
		}catch(Exception e){
			e.printStackTrace();
			result = SHARE_FAIL;
		}
		return result;
	}

}
