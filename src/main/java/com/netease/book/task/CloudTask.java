/*
 * Runs one cloud-sync operation on the worker thread, chosen by the task id passed to the
 * constructor, and reports whether CloudSync accepted it. The params array is untyped, so its
 * layout depends on the id: add and delete take a list of book ids, while the progress and
 * bookmark cases take a book id followed by progress values. Ids not handled in the switch return
 * false.
 */
package com.netease.book.task;

import android.content.Context;

import com.netease.book.util.BookStringUtils;
import com.netease.book.util.CloudSync;
import com.netease.util.task.BaseDataAsyncTask;

import java.util.ArrayList;

/**
 * 云同步操作（Task异步形式）
 * 
 * 
 */
public class CloudTask extends BaseDataAsyncTask<Object, Void, Boolean> {

    /**
     * Kept because the switch needs the id; the same value is also passed to the base class.
     */
    private int  what;

    private CloudSync mCloud;

    public CloudTask(Context context, CloudSync cloud, int what, DataAsyncCallback callback) {
        super(context, what, callback);
        this.what = what;
        this.mCloud = cloud;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean ret = false;
        switch (what) {
        // 添加书架书籍
            case DataAsyncTask.TASK_CLOUD_TYPE_ADD: {
                ArrayList<String> books = (ArrayList<String>) params[0];
                ret = mCloud.addBook(books);
                break;
            }
            // 从书架中删除书籍
            case DataAsyncTask.TASK_CLOUD_TYPE_DELETE: {
                ArrayList<String> books = (ArrayList<String>) params[0];
                ret = mCloud.deleteBook(books);
                break;
            }
            // 更新书籍阅读相关的 脚标、文字等
            case DataAsyncTask.TASK_CLOUD_TYPE_UPDATE_PROGRESS: {
                String bid = (String) params[0];
                int percentNumber = (Integer) params[1];
                String percentText = (String) params[2];
                String extra = (String) params[3];
                // Progress is sent as text, and the display text and extra are joined with '-', so
                // "a" and "b" become "a-b".
                ret = mCloud.updateProgress(bid, String.valueOf(percentNumber), percentText + "-" + extra, null);
                break;
            }
            // 添加书签
            case DataAsyncTask.TASK_CLOUD_TYPE_ADD_BOOKMARK: {
                String bid = (String) params[0];
                int percentNumber = (Integer) params[1];
                String markName = (String) params[2];
                // The bookmark id comes from BookStringUtils.base64Encode of "bid-percent", e.g.
                // "b1-42" for book "b1" at 42. Both delete cases derive ids the same way, so they
                // match the ids that were added.
                String bmid = BookStringUtils.base64Encode(bid + "-" + percentNumber, "utf-8");
                ret = mCloud.addBookMark(bid, markName, String.valueOf(percentNumber), bmid);
                break;
            }
            // 删除书签（上传某一本书的某一个笔记）
            case DataAsyncTask.TASK_CLOUD_TYPE_DELETE_BOOKMARK_SINGLE: {
                String bid = (String) params[0];
                int percentNumber = (Integer) params[1];
                ArrayList<String> bmids = new ArrayList<String>();
                bmids.add(BookStringUtils.base64Encode(bid + "-" + percentNumber, "utf-8"));
                ret  = mCloud.deleteBookMark(bid, bmids);
                break;
            }
            // 删除书签（上传某一本书的某几个笔记）
            case DataAsyncTask.TASK_CLOUD_TYPE_DELETE_BOOKMARK_BATCH: {
                String bid = (String) params[0];
                // params[1] is a list of percent values; each yields one bookmark id, and all of
                // them are deleted in a single call.
                ArrayList<Integer> percentNumbers = (ArrayList<Integer>) params[1];
                int size = percentNumbers.size();
                ArrayList<String> bmids = new ArrayList<String>();
                for (int i = 0; i < size; i ++) {
                    bmids.add(BookStringUtils.base64Encode(bid + "-" + String.valueOf(percentNumbers.get(i)), "utf-8"));
                }
                ret = mCloud.deleteBookMark(bid, bmids);
                break;
            }
        }
        return ret;
    }
}
