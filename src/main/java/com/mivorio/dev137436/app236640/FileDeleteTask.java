package com.mivorio.dev137436.app236640;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface OnDeleteResultListener {
        void onDeleteResult(boolean isDeleted);
    }

    private final OnDeleteResultListener listener;

    public FileDeleteTask(OnDeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true. One failed delete makes the result false, but the
        // remaining paths are still tried.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Called on the main thread with the combined result of all deletes.
        listener.onDeleteResult(deleted);
    }
}
