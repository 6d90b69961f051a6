/*
 * Tests the lookup of a stream server's statistics page, which for a stream url is fetched from
 * the server root at /7.html. One test runs UrlCheckTask as an async task, waits for its
 * background part, and then idles the main looper so its result is delivered. The failure cases
 * call Downloader directly, download() then report(). Every delivery is logged in order by the
 * Recorder listener. A good page yields one DownloadedTrack. Each failure yields an error followed
 * by the shared empty track.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The statistics lookup behind the track info dialog of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamStatisticsTest {
    /**
     * The stream sits under /radio, but the statistics are read from /7.html at the server root.
     */
    private static final String STREAM = StationServer.BASE + "/radio/stream";

    /** Records the calls in order, as "error url code" and the delivered tracks. */
    static class Recorder implements Downloader.DownloadListener {
        /**
         * Holds DownloadedTrack objects and error strings mixed, in the order they arrived.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onDownloaded(DownloadedTrack track) {
            calls.add(track);
        }

        @Override
        public void onDownloadError(String url, int error) {
            calls.add("error " + url + " " + error);
        }
    }

    @Test
    public void statisticsPageAtTheServerRootIsRead() throws Exception {
        Recorder recorder = new Recorder();
        try (StationServer server = new StationServer()) {
            // The body is read as six comma-separated numbers: 12 current, 1 online, 40 peak, 500
            // max, 9 unique, 128 bitrate. The title follows, and it keeps its own comma and has
            // &amp; turned into &, as the asserts below require.
            server.put("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,500,9,128,Simon &amp; Garfunkel - Cecilia, live</body></html>");
            UrlCheckTask task = new UrlCheckTask(recorder);
            task.execute(STREAM);
            // get waits for the background part, up to 10 seconds. The idle after it is what
            // delivers the result on the main thread, so the checks must come after both.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, recorder.calls.size());
        DownloadedTrack track = (DownloadedTrack) recorder.calls.get(0);
        assertEquals("Simon & Garfunkel - Cecilia, live", track.getTitle());
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.online);
        assertEquals(40, track.peakListeners);
        assertEquals(500, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
    }

    @Test
    public void failedProbeReportsTheStreamUrlThenTheEmptyTrack() throws Exception {
        // A fresh server on the same port starts without /7.html. Closing it before the last check
        // leaves nothing listening.
        try (StationServer server = new StationServer()) {
            // No statistics page: the server answers 404.
            assertFailure(Downloader.ERROR_NO_PAGE);
            // A page that is not the statistics page, and a server that answers with audio.
            server.put("/7.html", "text/html", "<html><body>It works!</body></html>");
            assertFailure(Downloader.ERROR_NOT_STATISTICS);
            // An audio content type counts as not the statistics page, whatever the bytes are.
            server.put("/7.html", "audio/mpeg", new byte[] { 1, 2, 3 });
            assertFailure(Downloader.ERROR_NOT_STATISTICS);
        }
        // Nothing listens: a connection error, which the screen does not remember.
        assertFailure(Downloader.ERROR_CONNECTION);
    }

    /**
     * Runs the probe synchronously on the test thread. There must be exactly two calls: the error
     * with the stream url and the code, then the very same instance that DownloadedTrack.empty()
     * returns.
     */
    private static void assertFailure(int error) {
        Recorder recorder = new Recorder();
        Downloader downloader = new Downloader(STREAM, recorder);
        downloader.download();
        downloader.report();
        assertEquals(2, recorder.calls.size());
        assertEquals("error " + STREAM + " " + error, recorder.calls.get(0));
        assertSame(DownloadedTrack.empty(), recorder.calls.get(1));
    }
}
