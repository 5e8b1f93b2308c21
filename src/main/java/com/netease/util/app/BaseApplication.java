package com.netease.util.app;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Application base: a single worker thread for short background jobs, and the login flag.
 */
public class BaseApplication extends Application {

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    private boolean mLogined;

    public void setLogined(boolean logined) {
        mLogined = logined;
    }

    /**
     * Runs r on the application's worker thread, one job after another in the order posted. The
     * thread has a Looper, so a job may show a Toast or create a Handler.
     */
    public void postExe(Runnable r) {
        // Created lazily under the lock, so concurrent first calls start only one thread.
        synchronized (this) {
            if (mWorkerHandler == null) {
                mWorkerThread = new HandlerThread("BaseApplication-worker");
                mWorkerThread.start();
                mWorkerHandler = new Handler(mWorkerThread.getLooper());
            }
        }
        // Jobs run one at a time, so a slow job delays every job posted after it.
        mWorkerHandler.post(r);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        synchronized (this) {
            if (mWorkerThread != null) {
                // quit drops jobs that have not started yet. A later postExe starts a new thread.
                mWorkerThread.quit();
                mWorkerThread = null;
                mWorkerHandler = null;
            }
        }
    }
}
