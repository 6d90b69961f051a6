/*
 * Exercises the audio cache service under Robolectric, starting each service it asks for
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by hand. The helper next
 * pulls those intents from the shadow application, and run starts one as a separate service, as
 * Android would. A StationServer serves the files that downloads fetch. listen records local
 * broadcasts into seen, and records the progress notification into progressShown. Results can
 * arrive after the call that caused them returns, so tests poll with await, which idles the main
 * looper between checks, and then assert on the recorded broadcasts, cache items and files.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache service with its downloader and its loader, saver and updater, each started
 * from the intents the service sends, as Android would; the station server is the remote side.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix that every action and extra name here takes; helpers append only the short
     * name after it.
     */
    static final String P = "com.mivorio.dev137436.app236640.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the listen receivers got, in arrival order. Tests index into it, so listen
     * must run before the broadcasts of interest are sent.
     */
    final List<Intent> seen = new ArrayList<>();
    /**
     * For each progress broadcast, the progress value that the download notification showed at
     * that moment.
     */
    final List<Integer> progressShown = new ArrayList<>();
    /**
     * Service intents already drained from the shadow but not yet claimed by next. Keeping them
     * means asking for one class does not lose the intents started for another.
     */
    private final List<Intent> started = new ArrayList<>();

    /** Each test is a new process: the local broadcast manager of an earlier one is dropped. */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** Records local broadcasts; a progress broadcast also records the progress notification shown. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(P + action);
        // An intent that carries a category matches only a filter listing that category. The
        // broadcasts sent by hand in foregroundNotificationLastsUntilTheLastDownloadEnds carry
        // CATEGORY_DEFAULT, so the filter must list it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
                // The notification is read inside the receiver, so each value recorded is the one
                // showing when that broadcast arrived. No notification means nothing is recorded.
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                    if (n != null) progressShown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
    }

    /**
     * The recorded broadcasts whose full action is the prefix plus the given short action, kept in
     * arrival order.
     */
    List<Intent> seen(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : seen) if (i.getAction().equals(P + action)) list.add(i);
        return list;
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps (about 10 s of sleeping) before failing the test.
     * Each round first runs the queued main-looper work, so results posted there are delivered
     * before the check.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** The next service intent started for the class, or null. */
    Intent next(Class<?> c) {
        // Drains every newly started service intent into started, in start order; the loop below
        // then claims the first one for the class.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(c.getName())) {
                // Removing inside the for-each is followed at once by return, so the iterator is
                // never advanced after the change.
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /**
     * Builds, creates and starts the service with the intent under start id 1, and returns the
     * instance for later checks.
     */
    static <T extends Service> T run(Class<T> c, Intent intent) {
        return Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
    }

    static Intent intent(String action) {
        return new Intent(P + action);
    }

    /** DOWNLOAD through the service and its downloader; listens after the service's receivers. */
    AudioCacheService downloaded(String url, PendingIntent autoplay, String... actions) throws InterruptedException {
        // AUTOPLAY is true only when a pending intent is given, and that intent rides along as
        // AUTOPLAY_INTENT.
        Intent download = intent("AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        // The service is created before listen registers, so its receivers come first for each
        // broadcast and have handled it before the test records it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download).create();
        listen(actions);
        AudioCacheService acs = controller.startCommand(0, 1).get();
        // Runs the downloader that the DOWNLOAD command started, then waits until the cache item
        // reads DOWNLOADED.
        run(FileDownloader.class, next(FileDownloader.class));
        await(() -> acs.getItem(url).status == CacheItem.Status.DOWNLOADED);
        return acs;
    }

    @Test
    public void downloadsIntoTheCacheDirectory() throws Exception {
        try (StationServer server = new StationServer()) {
            // A 300000-byte body is below the 2097152-byte progress step, so the only progress
            // report is the final one. That is why progressShown holds just the full length,
            // counted in bytes.
            byte[] body = new byte[300_000];
            Arrays.fill(body, (byte) 7);
            String url = server.put("/a.mp3", "audio/mpeg", body);
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
            AudioCacheService acs = downloaded(url, autoplay, "AudioCache.broadcast.DOWNLOADING",
                    "AudioCache.broadcast.DOWNLOADED", "FileDownloader.broadcast.PROGRESS");

            assertEquals(1, seen("AudioCache.broadcast.DOWNLOADING").size());
            assertEquals(P + "AudioCache.broadcast.DOWNLOADED", seen.get(seen.size() - 1).getAction());
            assertEquals(Arrays.asList(body.length), progressShown);
            CacheItem item = acs.getItem(url);
            assertTrue(item.keepCached);
            File file = new File(acs.getCachePath(item.fileName));
            assertEquals(acs.getCacheDirectory(), file.getParent());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            // The first broadcast sent through the application is the autoplay pending intent,
            // fired once the download completes.
            assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void refusesHtmlAndEndsMissingFilesInError() throws Exception {
        try (StationServer server = new StationServer()) {
            String page = server.put("/page", "text/html", "<html></html>");
            String missing = StationServer.BASE + "/missing.mp3";
            listen("AudioCache.broadcast.ERROR");
            // No start command here: queueDownload is called on the created service directly.
            AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
            for (String url : new String[]{page, missing}) {
                acs.queueDownload(url);
                run(FileDownloader.class, next(FileDownloader.class));
                await(() -> acs.getItem(url).status == CacheItem.Status.ERROR);
                // Neither the HTML page nor the 404 leaves a file at the cache path.
                assertFalse(new File(acs.getPath(url)).exists());
            }
            // The refusal message for the HTML page travels in the FILE extra of the first ERROR
            // broadcast; exactly one ERROR arrives per url.
            assertEquals("Unacceptable content-type.", seen.get(0).getStringExtra(P + "extra.FILE"));
            assertEquals(2, seen.size());
        }
    }

    @Test
    public void cancelDownloadCancelsARunningDownload() throws Exception {
        try (StationServer server = new StationServer()) {
            String url = server.put("/long.mp3", "audio/mpeg", new byte[100_000]);
            listen("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED");
            AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
            acs.queueDownload(url);
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create();
            // The server counts a request before it answers: holding that count keeps the
            // download running until the cancel has been handled.
            server.hits.compute("/long.mp3", (path, count) -> {
                // Spins until the downloader has a progress reporter, that is, until its download
                // is under way, and only then cancels.
                downloader.startCommand(0, 1);
                while (downloader.get().progressReporter == null) Thread.yield();
                acs.cancelDownload(url);
                // The cancel reaches the downloader as the next intent the service started,
                // delivered under start id 2; the downloader must stop itself on it.
                downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
                assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
                downloader.destroy();
                // Returning the count unchanged leaves the server's tally as it was; the request
                // is answered only after this block.
                return count;
            });
            // Two broadcasts arrive once the request is answered, and the second is CANCELLED. The
            // item is marked CANCELLED, no partial file is left, and the foreground state ends.
            await(() -> seen.size() == 2);
            assertEquals(P + "FileDownloader.broadcast.CANCELLED", seen.get(1).getAction());
            assertEquals(CacheItem.Status.CANCELLED, acs.getItem(url).status);
            assertFalse(new File(acs.getPath(url)).exists());
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        try (StationServer server = new StationServer()) {
            String url = server.put("/d.mp3", "audio/mpeg", "sound");
            AudioCacheService acs = downloaded(url, null);
            String path = acs.getPath(url);
            CacheItem item = acs.getItem(url);
            listen("AudioCache.broadcast.DELETED");
            // DELETE is sent under start id 2, after the DOWNLOAD that created the service.
            acs.onStartCommand(intent("AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
            acs.onDestroy(); // the service may be gone before the delete ends
            await(() -> seen.size() == 1);
            assertEquals(path, seen.get(0).getStringExtra(P + "extra.TO_PATH"));
            assertFalse(new File(path).exists());
            // The CacheItem fetched before the delete is updated in place: it goes back to READY
            // and is no longer kept.
            assertEquals(CacheItem.Status.READY, item.status);
            assertFalse(item.keepCached);
        }
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() throws Exception {
        listen("AudioCache.broadcast.SAVED");
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        first.setDownloaded("http://a/1.mp3", true);
        first.onStartCommand(intent("AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "s.dat"), 0, 1);
        Thread.sleep(2);
        first.setProgress("http://a/2.mp3", 40);
        // Changes made after SAVE_CACHE was sent but before the saver runs; the loaded values
        // below show they reached the file.
        first.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED); // changed while the save runs
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        await(() -> seen.size() == 1);
        // With ONLY_IF_CHANGED, a saver is still started for s.dat: the map counts as changed
        // since the save request.
        Intent ifChanged = intent("AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        first.onStartCommand(ifChanged.putExtra(P + "extra.FILENAME", "s.dat"), 0, 2);
        assertEquals("s.dat", next(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));

        // Dropping the registered map for s.dat forces the second instance to read the file
        // instead of reusing memory.
        AudioCacheService.registerCache("s.dat", null); // a new process starts with no maps
        Intent load = intent("AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "s.dat");
        AudioCacheService second = run(AudioCacheService.class, load);
        second.setCacheFilename("s.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // The LOAD_CACHE command and setCacheFilename both name s.dat, yet only one loader is
        // started.
        assertNull(next(AudioCacheLoader.class));
        await(() -> second.contains("http://a/1.mp3"));
        CacheItem one = second.getItem("http://a/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, one.status);
        assertTrue(one.keepCached);
        // Progress 40 was set after SAVE_CACHE was sent, so the saver wrote the map as it stood
        // when the saver ran.
        assertEquals(40, second.getItem("http://a/2.mp3").progress);
    }

    @Test
    public void setCacheFilenameSwitchesMaps() {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.setCacheFilename("w1.dat");
        acs.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        acs.setCacheFilename("w2.dat");
        assertFalse(acs.contains("http://a/1.mp3"));
        // Switching away from w1.dat starts a saver for it.
        assertEquals("w1.dat", next(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        acs.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        acs.setCacheFilename("w1.dat");
        // Switching back restores w1's entries from memory without running a loader, and w2's
        // entries stay out of it.
        assertTrue(acs.contains("http://a/1.mp3"));
        assertFalse(acs.contains("http://a/2.mp3"));
    }

    @Test
    public void mergeCacheFoldsAnOlderFileInAndDeletesIt() throws Exception {
        // An older cache file with capacity 10, written under audio_cache.dat for the service to
        // merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://a/old.mp3", CacheItem.Status.READY);
        old.writeFile(app, "audio_cache.dat");
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.setCacheFilename("m.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class)); // m.dat: not found
        acs.setStatus("http://a/new.mp3", CacheItem.Status.QUEUED);
        acs.mergeCache("audio_cache.dat");
        // mergeCache starts a loader for audio_cache.dat. Running it folds old.mp3 in beside
        // new.mp3 and deletes the file; the merged file is never registered as a cache of its own.
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(acs.contains("http://a/old.mp3"));
        assertTrue(acs.contains("http://a/new.mp3"));
        assertNull(AudioCacheService.getCache("audio_cache.dat"));
    }

    @Test
    public void downloadFinishingUnderAnotherCacheFileIsRecordedThere() throws Exception {
        try (StationServer server = new StationServer()) {
            String url = server.put("/u.mp3", "audio/mpeg", "sound");
            listen("AudioCache.broadcast.DOWNLOADED");
            AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
            acs.setCacheFilename("u1.dat");
            acs.queueDownload(url);
            Intent download = next(FileDownloader.class);
            // The current cache switches to u2.dat after the download was queued under u1.dat but
            // before the downloader runs.
            acs.setCacheFilename("u2.dat");
            run(FileDownloader.class, download);
            Intent[] updater = new Intent[1];
            // A one-element array lets the lambda hand the found intent out, since a captured
            // local must be effectively final.
            await(() -> (updater[0] = next(AudioCacheUpdater.class)) != null);
            run(AudioCacheUpdater.class, updater[0]);
            await(() -> seen.size() == 1);
            // The finished download is recorded in u1.dat's map and file, not in the current map
            // u2.dat.
            assertFalse(acs.contains(url));
            assertTrue(AudioCacheService.getCache("u1.dat").isDownloaded(url));
            AudioCacheMap saved = AudioCacheMap.readFile(app, "u1.dat");
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
            assertTrue(saved.isDownloaded(url));
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void foregroundNotificationLastsUntilTheLastDownloadEnds() {
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        // An empty url is refused, starts nothing and takes no foreground slot.
        assertFalse(acs.queueDownload("")); // not started: it holds no notification
        acs.queueDownload("http://a/1.mp3");
        acs.queueDownload("http://a/2.mp3");
        // A url still pending is not queued twice, so only two downloader intents exist.
        acs.queueDownload("http://a/1.mp3"); // already pending: no second download, no count
        Intent one = next(FileDownloader.class);
        Intent two = next(FileDownloader.class);
        assertNull(next(FileDownloader.class));
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // The fake DOWNLOADED carries the download intent's extras so the service can tell which
        // download ended. With one still pending, the foreground notification stays.
        lbm.sendBroadcast(intent("FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(one));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(acs).isForegroundStopped());
        // An ERROR ends the last pending download, which stops the foreground state: a failure
        // ends a download just as completion does.
        lbm.sendBroadcast(intent("FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtras(two));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // A map of capacity 2 whose removal listener records each evicted key with its isDeleted
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isDeleted) -> removed.add(key + " " + isDeleted));
        for (String url : new String[]{"http://a/1.mp3", "http://a/2.mp3"}) {
            map.setFilename(url, map.createFilename(url));
            new File(map.getDirectory()).mkdirs();
            assertTrue(new File(map.getPath(url)).createNewFile());
        }
        String one = map.getPath("http://a/1.mp3");
        String two = map.getPath("http://a/2.mp3");
        // Reading 1.mp3 makes it the most recently used, so adding 3.mp3 evicts 2.mp3. Its file is
        // deleted and 1.mp3's file is kept.
        map.getItem("http://a/1.mp3");
        map.setStatus("http://a/3.mp3", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("http://a/2.mp3 true"), removed);
        assertFalse(map.contains("http://a/2.mp3"));
        assertFalse(new File(two).exists());
        assertTrue(new File(one).exists());
    }

    @Test
    public void downloaderOnItsOwnReportsMissingParametersAndCancelsTheRunningUrl() throws Exception {
        listen("FileDownloader.broadcast.ERROR");
        // The intent has FROM_URI but no TO_PATH, so the downloader broadcasts ERROR with the
        // invalid-parameters message.
        run(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", "http://a/1.mp3"));
        await(() -> seen.size() == 1);
        assertEquals(app.getString(R.string.error_invalid_parameters), seen.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cancels("http://a/running.mp3", 1000));
    }

    /**
     * Whether a CANCEL for the url with the timestamp stops the downloader whose download of
     * http://a/running.mp3 started at time 1000.
     */
    boolean cancels(String url, long timestamp) throws Exception {
        return cancels(intent("FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", timestamp));
    }

    /** Whether the cancel intent stops that downloader. */
    boolean cancels(Intent cancel) throws Exception {
        File existing = new File(app.getCacheDir(), "running.mp3"); // present: no request is made
        existing.createNewFile();
        // onHandleIntent is called directly on the created downloader, so its running url and
        // timestamp 1000 are set before the cancel arrives.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        controller.get().onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", "http://a/running.mp3")
                .putExtra(P + "extra.TO_PATH", existing.getPath()).putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.TIMESTAMP", 1000L));
        // Clearing first means only the cancel's broadcast counts. Receivers from earlier calls
        // stay registered and may record the same broadcast again; checking just the first entry
        // makes those duplicates harmless.
        seen.clear();
        listen("FileDownloader.broadcast.CANCELLED");
        controller.withIntent(cancel).startCommand(0, 2);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return !seen.isEmpty() && "http://a/running.mp3".equals(seen.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancelMatchesTheRunningDownloadWhenNotOlderThanIt() throws Exception {
        // As the asserts show: the matching url with 999 does not cancel, while with 0 it does. An
        // other url does not cancel, nor does an empty url with 0. A null url cancels even with
        // 999, and so does a CANCEL with no extras.
        assertFalse(cancels("http://a/running.mp3", 999));
        assertTrue(cancels("http://a/running.mp3", 0));
        assertFalse(cancels("http://a/other.mp3", 1000));
        assertFalse(cancels("", 0));
        assertTrue(cancels(null, 999));
        assertTrue(cancels(intent("FileDownloader.action.CANCEL"))); // no extras at all
    }

    @Test
    public void unacceptableTypesAreMatchedWithoutCaseOrParameters() throws Exception {
        try (StationServer server = new StationServer()) {
            // Mixed case and a charset parameter still match "text/html" in the list, so the page
            // is refused.
            String page = server.put("/page", "Text/HTML; charset=UTF-8", "<html></html>");
            listen("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED");
            Intent download = new Intent().putExtra(P + "extra.FROM_URI", page)
                    .putExtra(P + "extra.TO_PATH", new File(app.getCacheDir(), "page").getPath());
            // The list goes on a copy, so the second run with the plain intent has no list and
            // accepts the page.
            run(FileDownloader.class, new Intent(download).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                    new ArrayList<>(Arrays.asList("audio/x-other", "text/html"))));
            await(() -> seen.size() == 1);
            assertEquals("Unacceptable content-type.", seen.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
            run(FileDownloader.class, download); // no list: any type is taken
            await(() -> seen.size() == 2);
            assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", seen.get(1).getAction());
        }
    }

    @Test
    public void progressIsReportedEveryChunkAndAtTheEnd() throws Exception {
        try (StationServer server = new StationServer()) {
            // 5 × 1024 × 1024 = 5242880 bytes, and 5 % of that is 262144, so the 2097152-byte
            // floor sets the step. Reports land at or past 2097152 and 4194304, and the final one
            // at 5242880: three in all.
            int size = 5 * 1024 * 1024; // 5 % of it is below the 2 MB floor
            String url = server.put("/big.mp3", "audio/mpeg", new byte[size]);
            listen("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED");
            run(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", url)
                    .putExtra(P + "extra.TO_PATH", new File(app.getCacheDir(), "big.mp3").getPath()));
            await(() -> !seen("FileDownloader.broadcast.DOWNLOADED").isEmpty());
            List<Long> bytes = new ArrayList<>();
            for (Intent i : seen("FileDownloader.broadcast.PROGRESS")) {
                bytes.add(i.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
                assertEquals(size, i.getLongExtra(P + "extra.TOTAL_BYTES", -1));
            }
            assertEquals(3, bytes.size());
            assertTrue(bytes.get(0) >= 2097152 && bytes.get(1) - bytes.get(0) >= 2097152);
            assertEquals(size, (long) bytes.get(2));
        }
    }
}
