package com.netease.book.task;

import android.content.Context;
import android.text.TextUtils;

import com.netease.util.HttpUtils;
import com.netease.util.Logger;
import com.netease.util.StringUtils;
import com.netease.util.task.BaseDataAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * params[0] is the image url and params[1] the size "WxH". The image is saved as
 * savePath + name + "." + WxH + ".auto.jpg", name being the url's last part; a file already there
 * is not fetched again. Returns the saved path, or null for a null url or a failed fetch.
 */
public class ImageLoadingTask extends BaseDataAsyncTask<String, Void, String> {
    private static final String TAG = "ImageLoadingTask";

    private String mSavePath;

    public ImageLoadingTask(Context context, int what, DataAsyncCallback callback) {
        super(context, what, callback);
    }

    /**
     * The folder, ending with "/".
     */
    public void setSavePath(String savePath) {
        mSavePath = savePath;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String size = params[1];
        if (TextUtils.isEmpty(url) || mSavePath == null) {
            return null;
        }
        // For a url ending in "b1.jpg" and size "90x120", this is savePath +
        // "b1.jpg.90x120.auto.jpg".
        String path = mSavePath + StringUtils.getNameFromPath(url) + "." + size + ".auto.jpg";
        File file = new File(path);
        // Each size is cached under its own name; a file already there is returned without any
        // check of its contents.
        if (file.exists()) {
            return path;
        }
        // Written under another name first, so a broken fetch never leaves a cover behind.
        File tmp = new File(path + ".tmp");
        try {
            HttpResponse response = HttpUtils.doHttpExecute(getHttpClient(), url, null, null, "GET", null);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                Logger.i(TAG, url + " answered " + response.getStatusLine());
                // Releases the connection of a failed answer before returning.
                EntityUtils.consume(entity);
                return null;
            }
            // The result is not checked; a folder that cannot be made makes the FileOutputStream
            // below throw.
            file.getParentFile().mkdirs();
            InputStream in = entity.getContent();
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename returns null, and the temporary file is removed below.
            if (tmp.renameTo(file)) {
                return path;
            }
        } catch (Exception e) {
            Logger.e(TAG, "load image failed: " + url, e);
        } finally {
            // After a successful rename tmp no longer exists, and this does nothing.
            tmp.delete();
            closeHttpClient();
        }
        return null;
    }
}
