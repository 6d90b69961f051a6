package com.mivorio.dev137436.app236640;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the statistics page of a stream's server and reads it into a DownloadedTrack. The page
 * is the classic stream server's 7.html at the server's root:
 * "<body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>".
 */
public class Downloader {
    /** The server answered without a statistics page (an HTTP error such as 404). */
    public static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or the page could not be read. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with something that is not a statistics page. */
    public static final int ERROR_NOT_STATISTICS = -3;

    public interface DownloadListener {
        void onDownloaded(DownloadedTrack track);

        /** url is the stream url that was probed. */
        void onDownloadError(String url, int error);
    }

    private final String streamUrl;
    private final DownloadListener listener;
    private DownloadedTrack track;
    private int error;

    Downloader(String streamUrl, DownloadListener listener) {
        this.streamUrl = streamUrl;
        this.listener = listener;
    }

    /**
     * Fetches and reads the page; it blocks, so it runs off the main thread.
     */
    void download() {
        HttpURLConnection connection = null;
        try {
            // A malformed stream url throws MalformedURLException, which is an IOException, so it
            // ends as ERROR_CONNECTION.
            URL stream = new URL(streamUrl);
            // Only protocol, host and port are kept, so the page is read from the server root
            // whatever path the stream has: a stream at /live on port 8000 gives /7.html on port
            // 8000. A port of -1 (none in the url) makes URL use the protocol's default port.
            String pageUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            // Any answer but 200 throws FileNotFoundException, which the first catch below turns
            // into ERROR_NO_PAGE. Timeouts are 30 s to connect and 60 s per read.
            connection = HttpHelper.openConnection(pageUrl, "text/html", null, 30000, 60000);
            // A server may answer any path with its audio; that is no page to read.
            String type = connection.getContentType();
            // A missing content type also counts as no page. Only the prefix is tested, so
            // parameters such as a charset do not matter.
            if (type == null || !type.toLowerCase(Locale.US).startsWith("text/")) {
                error = ERROR_NOT_STATISTICS;
                return;
            }
            // read() closes the stream. The finally block still disconnects whether this succeeds,
            // returns early or throws.
            track = parse(read(connection.getInputStream()));
            if (track == null) {
                error = ERROR_NOT_STATISTICS;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to stay ahead
            // of the general one.
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hands the outcome of download() to the listener: the statistics, or the error followed by
     * DownloadedTrack.empty(), on which the screens show the track's title only.
     */
    void report() {
        // The error goes out before the empty track, so a listener sees the cause first. The empty
        // track is what GetShoutcastTask takes as the failure.
        if (track == null) {
            listener.onDownloadError(streamUrl, error);
            listener.onDownloaded(DownloadedTrack.empty());
        } else {
            listener.onDownloaded(track);
        }
    }

    /**
     * The statistics in the page's body; null when the body is not seven comma-separated fields
     * with six numbers first. The title may hold commas and HTML entities.
     */
    static DownloadedTrack parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        // Tags are found case-insensitively in a lower-cased copy. The fields are then cut from
        // the original text, so the title keeps its case.
        int start = lower.indexOf("<body>");
        // The search starts after the opening tag, so a closing tag that comes before it is not
        // taken.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 leaves every comma after the sixth inside the title:
        // "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim() lets numbers have spaces around them. Any field that is not a whole int
                // rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml turns entities such as &amp; into their characters before the title is trimmed.
        DownloadedTrack track = new DownloadedTrack(Html.fromHtml(fields[6]).toString().trim());
        track.currentListeners = numbers[0];
        track.online = numbers[1];
        track.peakListeners = numbers[2];
        track.maxListeners = numbers[3];
        track.uniqueListeners = numbers[4];
        track.bitrate = numbers[5];
        return track;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 whatever charset the response header names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
