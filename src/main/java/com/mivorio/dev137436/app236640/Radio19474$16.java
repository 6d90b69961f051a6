package com.mivorio.dev137436.app236640;

final class Radio19474$16 implements ResultCallback {
    final Radio19474 radio;
    final AudioItem item;

    Radio19474$16(Radio19474 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onResult(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is prepared and shown.
        radio.removeDialog(3);
        Radio19474.clearTrackInfo(radio);
        radio.trackTitle = item.title;

        // A null result blanks artist, album and year, so no values from a previous track are
        // shown.
        if (ti != null) {
            radio.trackArtist = ti.artist;
            radio.trackAlbum = ti.album;
            radio.trackYear = ti.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        // The shoutcast field is always blank for this item, whether or not a lookup result
        // exists.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio19474.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio19474.prepareDialog(radio);
        radio.showDialog(2);
    }
}
