package com.mivorio.dev137436.app236640;

/**
 * The statistics page of a stream's server: whether the stream is on air, its listener counts,
 * bitrate and the title it is playing.
 */
public class DownloadedTrack {
    /**
     * Built once and handed out by empty(), so an identity check (==) tells "no statistics" apart
     * from any parsed page, even one with an empty title.
     */
    private static final DownloadedTrack EMPTY = new DownloadedTrack("");

    /** Not 0 while the server has a source on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /**
     * Final and set only by the constructor; the counts are public fields that parse() fills after
     * construction.
     */
    private final String title;

    DownloadedTrack(String title) {
        this.title = title;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare with ==.
     */
    public static DownloadedTrack empty() {
        return EMPTY;
    }

    /**
     * The title now playing; "" when the server gives none.
     */
    public String getTitle() {
        return title;
    }
}
