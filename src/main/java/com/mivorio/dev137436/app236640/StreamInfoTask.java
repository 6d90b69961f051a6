package com.mivorio.dev137436.app236640;

/**
 * Reads the tags of a remote audio file (executed with its url).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final ResultCallback callback;

    public StreamInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first url is read; any further ones are ignored.
        return TrackInfo.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Passes a null result through as well; the callback handles it.
        callback.onResult(info);
    }
}
