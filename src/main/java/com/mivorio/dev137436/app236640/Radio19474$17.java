package com.mivorio.dev137436.app236640;

final class Radio19474$17 implements Runnable {
    final Radio19474 radio;
    final AudioItem item;

    Radio19474$17(Radio19474 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the item fields are set before refreshTrackInfo runs.
        radio.removeDialog(3);
        Radio19474.clearTrackInfo(radio);
        Radio19474.prepareDialog(radio);
        radio.trackTitle = item.title;
        // Artist, album and year are always blank here; only title and description come from the
        // item.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio19474.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
