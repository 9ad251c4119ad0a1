/*
 * Deletes files on a background thread and reports on the main thread whether every given path is
 * gone.
 */
package com.mivorio.dev614087.app989995;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths in the background; the callback hears whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread once the files are deleted (true) or one could not be (false). */
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, so an empty list or only missing files gives
            // true.
            if (file.exists() && !file.delete()) {
                // The loop keeps going after a failure, so every path is still tried.
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
