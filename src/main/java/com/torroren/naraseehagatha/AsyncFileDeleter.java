package com.torroren.naraseehagatha;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and tells the listener, on the main thread, whether all went. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // Every path is tried even after a failure. One failed or missing file makes the result
        // false, and no paths at all gives true.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
