/*
 * Fetches a book's details as a JSON object with a GET and fills a new Book from it. On a
 * JSONException the Book is still returned, holding only what was read before the failure, so
 * callers cannot use null to detect that failure.
 */
package com.netease.book.task;

import android.content.Context;

import com.netease.book.model.Book;
import com.netease.util.HttpUtils;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外公开接口关于书籍相关的信息访问服务
 * 
 * 
 */
public class GetBookDetailsTask extends BaseDataAsyncTask<String, Void, Book> {

    public GetBookDetailsTask(Context context, int what,
            DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected Book doInBackground(String... params) {
        String url = params[0];
        Book book = new Book();
        try {
            JSONObject jobj = HttpUtils.getHttpJSONObjectResult(url, null, "GET",
                    mContext);
            book.readFromJSONObject(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            closeHttpClient();
        }
        return book;
    }

}
