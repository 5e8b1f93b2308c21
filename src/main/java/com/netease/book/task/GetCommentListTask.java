package com.netease.book.task;

import android.content.Context;

import com.netease.book.util.Constant;
import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a list of comment threads: execute(url, tag) GETs a JSON object and reads the array under
 * tag ("hotPosts" or "newPosts"). Each element is one thread, an array of comments
 * {"p":postid,"f":nickname,"t":time,"b":body} from the first floor to the latest comment.
 *
 * Every thread becomes one CommentAdapter item: "p" (post id of the latest comment), "all" (every
 * comment, latest first) and "latestCommentsLayout" {"list": the comments shown, latest first;
 * "pos": floor index of the hidden-floors placeholder, -1 when nothing is hidden}. A thread with
 * more than HIDE_CONDITION_NUMS floors shows only its first HIDE_TOP_NUM and last HIDE_BOTTOM_NUM
 * floors. The result is null when the list cannot be read.
 */
public class GetCommentListTask extends BaseDataAsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
    private static final String TAG = "GetCommentListTask";

    public GetCommentListTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    @Override
    protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
        String url = params[0];
        // Both url and tag are needed; fewer params throw before the try.
        String tag = params[1];
        Logger.i("url is " + url);
        ArrayList<HashMap<String, Object>> list = null;
        try {
            JSONObject jsonObj = HttpUtils.getHttpJSONObjectResult(getHttpClient(), url, null, "GET");
            if (jsonObj != null) {
                // A missing tag throws, and the result is then null, not an empty list.
                JSONArray posts = jsonObj.getJSONArray(tag);
                list = new ArrayList<HashMap<String, Object>>(posts.length());
                for (int i = 0; i < posts.length(); i++) {
                    // One thread that is not an array fails the whole page.
                    list.add(readThread(posts.getJSONArray(i)));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "doInBackground error!!!", e);
            list = null;
        } finally {
            closeHttpClient();
        }
        return list;
    }

    private HashMap<String, Object> readThread(JSONArray floors) {
        ArrayList<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>();
        // Walked backwards, so all starts with the latest comment and ends with the first floor.
        for (int i = floors.length() - 1; i >= 0; i--) {
            JSONObject floor = floors.optJSONObject(i);
            HashMap<String, Object> comment = new HashMap<String, Object>();
            comment.put(Constant.P_TAG, floor.optString(Constant.P_TAG));
            comment.put(Constant.F_TAG, floor.optString(Constant.F_TAG));
            comment.put(Constant.TIME_TAG, floor.optString(Constant.TIME_TAG));
            comment.put(Constant.B_TAG, floor.optString(Constant.B_TAG));
            all.add(comment);
        }

        // Short threads share the same list object as all.
        ArrayList<HashMap<String, Object>> shown = all;
        int pos = -1;
        // all.get(0) is the latest comment itself; the rest are the floors under it.
        if (all.size() - 1 > Constant.HIDE_CONDITION_NUMS) {
            shown = new ArrayList<HashMap<String, Object>>();
            // The two ranges stay apart only while HIDE_CONDITION_NUMS is at least HIDE_TOP_NUM +
            // HIDE_BOTTOM_NUM.
            shown.addAll(all.subList(0, 1 + Constant.HIDE_BOTTOM_NUM));
            // stands in for the hidden floors; CommentAdapter draws floor "pos" as the expander
            shown.add(new HashMap<String, Object>());
            shown.addAll(all.subList(all.size() - Constant.HIDE_TOP_NUM, all.size()));
            // Counted from the first floor: the placeholder follows the HIDE_TOP_NUM oldest
            // floors. With HIDE_TOP_NUM 3 it is floor 3, after floors 0 to 2.
            pos = Constant.HIDE_TOP_NUM;
        }
        HashMap<String, Object> layout = new HashMap<String, Object>();
        layout.put("list", shown);
        layout.put("pos", Integer.valueOf(pos));

        HashMap<String, Object> thread = new HashMap<String, Object>();
        // An empty thread makes get(0) throw, and the whole page then comes back null.
        thread.put(Constant.P_TAG, all.get(0).get(Constant.P_TAG));
        thread.put("all", all);
        thread.put("latestCommentsLayout", layout);
        return thread;
    }
}
