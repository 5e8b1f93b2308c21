/*
 * Keeps per-thread download progress in the download log table through the ContentResolver, keyed
 * by download path and thread id. getData reads a thread-id-to-length map for a path, save inserts
 * one row per map entry, update rewrites rows matched on path and thread id, and delete removes
 * every row for a path. update only changes rows that exist, so save has to have run for that path
 * first.
 */
package com.netease.book.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.netease.book.db.BookContentProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FileService {
    private Uri uri;
    private ContentResolver resolver;

    public FileService(Context context) {
        resolver = context.getContentResolver();
        uri = BookContentProvider.DownloadDbHelper.getUri();
    }

    /**
     * 获取每条线程已经下载的文件长度
     */
    public Map<Integer, Long> getData(String path) {
        String[] projection = {
                "download_thread_id", "download_length"
        };
        String where = "download_path=?";
        String[] whereArgs = {
                path
        };
        Cursor c = resolver.query(uri, projection, where, whereArgs, null);

        Map<Integer, Long> data = new HashMap<Integer, Long>();
        while (c.moveToNext()) {
            // Column indexes follow the projection order, 0 thread id and 1 length; if a thread
            // appears twice for a path, the last row read wins.
            data.put(c.getInt(0), c.getLong(1));
        }
        c.close();
        return data;
    }

    /**
     * 保存每条线程已经下载的文件长度
     */
    public void save(String path, Map<Integer, Long> map) {
        try {
            // 将每条线程的id,path,和已经下载的文件长度插入到数据库中
            Iterator<Entry<Integer, Long>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Integer, Long> entry = it.next();
                ContentValues values = new ContentValues();
                values.put("download_path", path);
                values.put("download_thread_id", entry.getKey());
                values.put("download_length", entry.getValue());
                // Rows are inserted without checking for existing ones, so calling save twice for
                // a path leaves duplicate rows per thread.
                resolver.insert(uri, values);
            }
        } finally {
        }
    }

    /**
     * 更新每条线程已经下载的文件长度
     */
    public void update(String path, Map<Integer, Long> map) {
        try {
            Iterator<Entry<Integer, Long>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Integer, Long> entry = it.next();
                ContentValues values = new ContentValues();
                values.put("download_path", path);
                values.put("download_thread_id", entry.getKey());
                values.put("download_length", entry.getValue());
                // The thread id is bound as text; the column's INTEGER affinity makes SQLite
                // compare it as a number.
                String where = "download_path=? and download_thread_id=?";
                String[] whereArgs = {
                        path, entry.getKey().toString()
                };
                resolver.update(uri, values, where, whereArgs);
            }
        } finally {

        }
    }

    /**
     * 删除对应的下载记录
     */
    public void delete(String path) {
        String where = "download_path=?";
        String[] whereArgs = {
                path
        };
        // Removes the rows of every thread for this path at once.
        resolver.delete(uri, where, whereArgs);
    }
}
