/*
 * Downloads one rank list in the background and stores it in the rank table. The rank type from
 * RankUrlInfo serves two purposes: it is the key looked up in the first element of the JSON reply,
 * and it tags each stored row. Each list entry is parsed into a BookRank and turned into
 * ContentValues, and all rows go to the provider in one bulk insert.
 */
package com.netease.book.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.netease.book.db.BookContentProvider;
import com.netease.book.model.BookRank;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import org.json.JSONArray;

/**
 * Returns the rank type once rows are stored. It returns null when params[0] is null or the
 * response is null or fails to read, and "" when the list is empty.
 */
public class RankTask extends BaseDataAsyncTask<BookRank.RankUrlInfo, Void, String> {
    private static final String TAG = "RankTask";
    
    public static final int RANK_PAGE_START = 0;
    
    public static final int RANK_PAGE_LENGTH = 20;

    public RankTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected String doInBackground(BookRank.RankUrlInfo... params) {
        String result = null;
        if (params[0] == null) {
            return result;
        }

        String url = params[0].getRankUrl();
        // The type is returned when the URL is empty, and it is also used below as the JSON key.
        result = params[0].getmType();

        Logger.i("rank url is " + url);
        // An empty URL returns the type without any request or insert.
        if (TextUtils.isEmpty(url)) {
            return result;
        }

        try {
            JSONArray response = HttpUtils.getHttpJSONArrayResult(getHttpClient(), url, null, "GET");
            if (response == null) {
                return null;
            }
            if (response.getJSONObject(0) == null) {
                return result;
            }

            // getString turns the value under the type key into text, and that text is parsed
            // again as an array. For [{"hot":[{..},{..}]}] with type "hot", two rows are built.
            JSONArray list = new JSONArray(response.getJSONObject(0).getString(result));
            if (list != null && list.length() > 0) {
            	int size = list.length();
                ContentValues[] values = new ContentValues[size];
                for (int i = 0; i < size; i++) {
                    BookRank rank = new BookRank();
                    rank.readFromJSONObject(list.getJSONObject(i));
                    values[i] = getContentValues(rank, result);
                }
                ContentResolver resolver = mContext.getContentResolver();
                // Rows are only added here. Earlier rows of the same type are not removed by this
                // task.
                resolver.bulkInsert(BookContentProvider.RankDbHelper.getUri(), values);
            } else if (list.length() == 0) {
                return "";
            } 
        } catch (Exception e) {
            // A failed load returns null, as a missing response does.
            Logger.e(TAG, "doInBackground error", e);
            result = null;
        } finally {
            closeHttpClient();
        }
        return result;
    }

    /**
     * 根据排行结果生成ContentValues
     * 
     * @param rank
     * @param type
     * @return
     */
    private ContentValues getContentValues(BookRank rank, String type) {
        // Copies the BookRank fields into the rank table's columns and tags the row with the rank
        // type.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("pid", rank.getmPid());
        values.put("tag", rank.getmTag());
        values.put("bid", rank.getmBid());
        values.put("name", rank.getmName());
        values.put("img", rank.getmImgUrl());
        values.put("author", rank.getmAuthor());
        return values;
    }
}
