/*
 * Fetches the update description with a GET, decodes the body as GBK and parses it into a JSON
 * object for the callback. A null or empty URL, an empty body, or any error, including malformed
 * JSON, yields null.
 */
package com.netease.book.task;

import android.content.Context;
import android.text.TextUtils;

import com.netease.util.HttpUtils;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONObject;

/**
 * 检测软件更新的
 * 
 */
public class CheckSoftWareUpdateTask extends BaseDataAsyncTask<String, Void, JSONObject>{

	public CheckSoftWareUpdateTask(Context context, int what,
			DataAsyncCallback callback) {
		super(context, what, callback);
	}

	@Override
	protected JSONObject doInBackground(String... url) {
		if(url[0] == null 
				|| "".equals(url[0])){
			return null;
		}
		JSONObject jsonObject = null;
		try{
		if (!TextUtils.isEmpty(url[0])) {
				String rst = HttpUtils.getHttpStringResult(getHttpClient(), url[0], null, null, 
						"GET", "GBK");
				if ( !TextUtils.isEmpty(rst)) {
					jsonObject = new JSONObject(rst);
				}
		}
		return jsonObject;
		}catch(Exception e){
			return null;
		}finally {
			closeHttpClient();
		}
		
	}

	
}
