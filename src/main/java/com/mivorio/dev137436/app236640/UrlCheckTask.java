package com.mivorio.dev137436.app236640;

/**
 * Looks up the statistics of a live stream's server (executed with the stream url).
 */
public class UrlCheckTask extends TrackInfoTask<String, Void> {
    private final Downloader.DownloadListener listener;
    private Downloader downloader;

    public UrlCheckTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // This runs off the main thread. The downloader is kept in a field so the report can be
        // made later on the main thread.
        downloader = new Downloader(urls[0], listener);
        downloader.download();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs on the main thread. A cancelled task skips it, so its listener hears nothing.
        downloader.report();
    }
}
