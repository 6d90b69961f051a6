package com.mivorio.dev137436.app236640;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of an asset; the descriptor is closed afterwards. Null when they can't be read.
     */
    static TrackInfo read(AssetFileDescriptor file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the start offset and length
            // keep the read to this one asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on every path, including the return from the try, so the retriever and the
            // descriptor are let go even when reading fails.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing was written through it.
            }
        }
    }

    /**
     * The tags of a file at a web url. Null when they can't be read.
     */
    static TrackInfo read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends the request with no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * extractMetadata gives null for a tag the file lacks, so that field stays null.
     */
    private static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The retriever is gone either way.
        }
    }
}
