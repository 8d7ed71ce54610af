/*
 * Runs a file deletion through AsyncTask: doInBackground deletes on a worker thread, and
 * onPostExecute passes the result to DeleteCallback on the main thread.
 */
package com.norvatro.lamchaheb;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then hands the result to its callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false both when the file is missing and
        // when it cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
