/*
 * A Service that answers every async task callback with an empty handler, so a subclass overrides
 * only the events it cares about. onBind returns null, so clients cannot bind to it.
 */
package com.netease.util.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.netease.util.task.BaseDataAsyncTask;

public class BaseService extends Service implements BaseDataAsyncTask.DataAsyncCallback {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCancelled(int what) {
    }

    @Override
    public void onPostExecute(int what, Object data) {
    }

    @Override
    public void onPreExecute(int what) {
    }

    @Override
    public void onProgressUpdate(int what, Object data) {
    }

}
