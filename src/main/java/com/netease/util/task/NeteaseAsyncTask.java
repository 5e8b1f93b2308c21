package com.netease.util.task;

import android.os.AsyncTask;

/**
 * The AsyncTask API, run on AsyncTask's thread pool instead of its serial executor, so a long
 * task does not hold back the others. onPreExecute runs on the thread that
 * calls execute; onProgressUpdate, onPostExecute and onCancelled run on the main thread, whatever
 * thread called execute.
 */
public abstract class NeteaseAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private final Task mTask = new Task();

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    /**
     * Throws IllegalStateException when the task has already been executed.
     */
    public final NeteaseAsyncTask<Params, Progress, Result> execute(Params... params) {
        // Tasks run in parallel on the pool, so they must not rely on each other's order.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // A task cancelled before it finishes gets onCancelled in place of onPostExecute.
        return mTask.cancel(mayInterruptIfRunning);
    }

    public final Status getStatus() {
        // Relies on the constants having the same names as AsyncTask.Status; renaming one breaks
        // valueOf.
        return Status.valueOf(mTask.getStatus().name());
    }

    /**
     * There is one inner task per instance, which is why execute can succeed only once.
     */
    private class Task extends AsyncTask<Params, Progress, Result> {

        @Override
        protected Result doInBackground(Params... params) {
            return NeteaseAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            NeteaseAsyncTask.this.onPreExecute();
        }

        @Override
        protected void onPostExecute(Result result) {
            NeteaseAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            NeteaseAsyncTask.this.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            NeteaseAsyncTask.this.onCancelled();
        }
    }
}
