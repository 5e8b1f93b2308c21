package com.netease.util.task;

import android.content.Context;

import com.netease.util.HttpUtils;
import com.netease.util.http.AndroidHttpClient;

import java.lang.ref.WeakReference;

/**
 * Async task base that forwards its lifecycle events (pre-execute, progress, post-execute, cancel)
 * to one listener, tagging each with the whatTask id given at construction so that one listener
 * can tell several tasks apart. The listener is held through a WeakReference: once it is collected
 * or cleared, events are silently dropped. The task also creates one HTTP client on demand, under
 * the task's own lock, which closeHttpClient closes and forgets.
 */
public abstract class BaseDataAsyncTask<Params, Progress, Result> extends
        NeteaseAsyncTask<Params, Progress, Result> {

    /**
     * Internal codes that callback() uses to pick the listener method; the listener never receives
     * them.
     */
    protected static final int CMD_CALLBACK_CANCEL = 0;
    protected static final int CMD_CALLBACK_UPDATE = 1;
    protected static final int CMD_CALLBACK_PRE_EXECUTE = 2;
    protected static final int CMD_CALLBACK_POST_EXECUTE = 3;

    private WeakReference<DataAsyncCallback> mCallback;
    protected Context mContext;

    private AndroidHttpClient mHttpClient;

    private int mWhatTask;

    protected BaseDataAsyncTask(Context context, int whatTask,
            DataAsyncCallback callback) {
        mContext = context;
        mWhatTask = whatTask;
        // A null callback is wrapped as well; get() then yields null and callback() does nothing.
        mCallback = new WeakReference<DataAsyncCallback>(callback);
    }

    /**
     * Null clears the reference entirely, which callback() treats the same as a collected
     * listener.
     */
    public void setCallback(DataAsyncCallback callback) {
        if (callback == null) {
            mCallback = null;
        } else {
            mCallback = new WeakReference<DataAsyncCallback>(callback);
        }
    }

    public AndroidHttpClient getHttpClient() {
        // Locked so that concurrent callers share one client instead of each creating one; after
        // closeHttpClient the next call creates a new client.
        synchronized (this) {
            if (mHttpClient == null) {
                mHttpClient = HttpUtils.getAndroidHttpClient(mContext);
            }
            return mHttpClient;
        }
    }
    
    public void closeHttpClient() {
        synchronized (this) {
            if (mHttpClient != null) {
                mHttpClient.close();
                mHttpClient = null;
            }
        }
    }

    /**
     * Cancel the task.
     * 
     * @param mayInterruptIfRunning
     *            Whether or not the thread executing this task should be
     *            interrupted; otherwise, in-progress tasks are allowed to
     *            complete.
     * @param releaseResources
     *            Whether or not to clear the callback
     */
    public void cancel(boolean mayInterruptIfRunning, boolean releaseResources) {
        if (releaseResources) {
            mCallback = null;
        }
        // The Context is released on every cancel, whatever releaseResources says.
        mContext = null;
        // A task that has already finished is not cancelled again.
        if (getStatus() != NeteaseAsyncTask.Status.FINISHED) {
            super.cancel(mayInterruptIfRunning);
        }
    }

    protected void callback(int what, Object data) {
        // Reads the reference once into a local, so a concurrent clear cannot null it between the
        // check and the call.
        DataAsyncCallback callback = (mCallback == null ? null : mCallback.get());
        if (callback != null) {
            switch (what) {
            case CMD_CALLBACK_CANCEL:
                callback.onCancelled(mWhatTask);
                break;
            case CMD_CALLBACK_UPDATE:
                callback.onProgressUpdate(mWhatTask, data);
                break;
            case CMD_CALLBACK_PRE_EXECUTE:
                callback.onPreExecute(mWhatTask);
                break;
            case CMD_CALLBACK_POST_EXECUTE:
                callback.onPostExecute(mWhatTask, data);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback(CMD_CALLBACK_CANCEL, null);
    }

    @Override
    protected void onPreExecute() {
        callback(CMD_CALLBACK_PRE_EXECUTE, null);
    }

    @Override
    protected void onPostExecute(Result result) {
        callback(CMD_CALLBACK_POST_EXECUTE, result);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // The whole varargs array is passed as data, e.g. publishProgress(5) gives the listener an
        // array holding 5.
        callback(CMD_CALLBACK_UPDATE, values);
    }

    /**
     * Each method receives the whatTask value that was passed to the task's constructor.
     */
    public interface DataAsyncCallback {
        public void onCancelled(int what);

        public void onProgressUpdate(int what, Object data);

        public void onPreExecute(int what);

        public void onPostExecute(int what, Object data);
    }
}
