package com.valviren.achaseptriasamyheartoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Told the outcome on the main thread.
     */
    public interface FileDeleteCallback {
        /**
         * @param result true when every file was deleted
         */
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    /**
     * @param callback told the outcome, may be null
     */
    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (path == null || !new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
