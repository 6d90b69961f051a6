package com.mivorio.dev137436.app236640;

final class Radio19474$15 implements Downloader.DownloadListener {
    final Radio19474 radio;
    final AudioItem item;

    Radio19474$15(Radio19474 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onDownloaded(DownloadedTrack track) {
        Radio19474.handleDownloadedTrack(radio, item, track);
    }

    @Override
    public final void onDownloadError(String url, int error) {
        // The URL is remembered only for error codes -3 and -1. Every other error code is ignored.
        if (error == -3 || error == -1) {
            radio.lastBadUrl = url;
        }
    }
}
