package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one station screen, the current track, and how playback moves through them.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How the playlist's links are expanded: AUTOMATIC, by the playlist manager when no fresh saved
     * copy is found.
     */
    public enum ExpandType {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /**
     * Shared by all playlists for shuffling.
     */
    private static final Random random = new Random();
    // The last comparison of matches(), kept until reset().
    private static Playlist lastCompared;
    private static Playlist lastComparedWith;
    private static boolean lastMatch;

    public String id;
    /** The class name of the screen that built the playlist. */
    public String name;
    /** The class name of the screen that the playback notification opens. */
    public String owner;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    /** The assets folder of the ASSET tracks. */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // Shuffled play order of the current round; rebuilt when a track is chosen.
    private int[] order;

    Playlist(List<AudioItem> items) {
        // Copied and then wrapped: later changes to the caller's list do not reach the playlist,
        // and the tracks cannot be changed through it.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * True when the track arrays hold a playlist link, which the playlist manager has to expand.
     */
    public static boolean hasResources(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Pairs only up to the shorter of the two arrays.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the last comparison of matches(), so that the next one looks at the lists again.
     */
    public static synchronized void reset() {
        // lastMatch is left as it is. It is never read again until a new comparison stores a pair.
        lastCompared = null;
        lastComparedWith = null;
    }

    /**
     * The same list: the same id and the same track uris in the same order.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        synchronized (Playlist.class) {
            // The cache is keyed on object identity and holds one pair for all playlists. Asking
            // about the same two objects again returns the stored answer without walking the
            // lists.
            if (lastCompared == this && lastComparedWith == other) {
                return lastMatch;
            }
        }
        // The comparison runs outside the lock, so two threads may compute at once; the last one
        // to finish is cached. A null id never matches, not even another null id.
        boolean match = id != null && id.equals(other.id) && items.size() == other.items.size();
        for (int i = 0; match && i < items.size(); i++) {
            match = items.get(i).uri.equals(other.items.get(i).uri);
        }
        synchronized (Playlist.class) {
            lastCompared = this;
            lastComparedWith = other;
            lastMatch = match;
        }
        return match;
    }

    /**
     * The same object.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem itemAt(int index) {
        // Returns null for -1, the "no current track" value.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the current track can be paused, stopped or released.
     */
    public boolean canModify(int index) {
        // False when there is no current track (-1).
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /**
     * An index outside the list leaves no current track. Choosing a track starts a new shuffle
     * round from it.
     */
    public void setCurrentIndex(int index) {
        // -1 is the "no current track" value that every lookup accepts.
        currentIndex = isValidIndex(index) ? index : -1;
        // Clearing the order makes playOrder() build a fresh shuffle that starts from this track.
        order = null;
    }

    /**
     * Moves to the next track of the play order and returns false when there is none. An
     * automatic move repeats the track under ONE_TRACK; past the last track it wraps around unless
     * repeat is OFF, and a manual move wraps around the same way. In SHUFFLE a round plays every
     * track once before the order is shuffled again.
     */
    public boolean advance(AdvanceType type) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK repeats only on an automatic advance. A manual advance, or one with no current
        // track, moves on as usual.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // -1 when there is no current track. Then position + 1 is 0, and the first track of the
        // order is chosen.
        int position = positionOf(playOrder, currentIndex);
        // Within the round: with 4 tracks and position 2, the next track is playOrder[3].
        if (position + 1 < size) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        // OFF stops at the last track for manual advances too.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        if (playbackMode == PlaybackMode.SHUFFLE) {
            // A new round, which does not start with the track just played.
            order = shuffled(size);
            // Swaps the current track to the end of the new round. With 3 tracks, a new order [2,
            // 0, 1] after track 2 becomes [1, 0, 2]. A single track just repeats.
            if (size > 1 && order[0] == currentIndex) {
                order[0] = order[size - 1];
                order[size - 1] = currentIndex;
            }
            playOrder = order;
        }
        // SEQUENTIAL wraps to track 0. SHUFFLE starts the new round.
        currentIndex = playOrder[0];
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps around to the last
     * unless repeat is OFF.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int[] playOrder = playOrder();
        // With no current track, position is -1: OFF returns false, and any other mode goes to the
        // last track.
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // In SHUFFLE this wraps to the end of the same round; no new order is drawn.
        currentIndex = playOrder[size - 1];
        return true;
    }

    private int[] playOrder() {
        int size = items.size();
        // A new identity order is built on each call and the shuffle order is left untouched. A
        // round kept from before resumes after a switch to SEQUENTIAL and back.
        if (playbackMode == PlaybackMode.SEQUENTIAL) {
            int[] sequence = new int[size];
            for (int i = 0; i < size; i++) {
                sequence[i] = i;
            }
            return sequence;
        }
        // The length check rebuilds the order when its size does not match the number of tracks.
        if (order == null || order.length != size) {
            // The current track leads the new round.
            order = shuffled(size);
            // With no current track, position is -1 and the order is left as drawn.
            int position = positionOf(order, currentIndex);
            if (position > 0) {
                order[position] = order[0];
                order[0] = currentIndex;
            }
        }
        return order;
    }

    /**
     * Inside-out shuffle: every order is equally likely. With 3 tracks and j drawn as 0, 0, 1 it
     * gives [1, 2, 0].
     */
    private static int[] shuffled(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            // j ranges over 0..i inclusive. When j == i, the element stays in place.
            int j = random.nextInt(i + 1);
            result[i] = result[j];
            result[j] = i;
        }
        return result;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * org.json drops a key whose value is null, so null fields are not written, and fromJson reads
     * them back as null through optString's default. The shuffle order and playerState are not
     * saved.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("type", item.type.name())
                    .put("album", item.album)
                    .put("artist", item.artist)
                    .put("year", item.year));
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("owner", owner)
                .put("title", title)
                .put("artist", artist)
                .put("album", album)
                .put("artwork", artwork)
                .put("genre", genre)
                .put("audioFolder", audioFolder)
                .put("repeatMode", repeatMode.name())
                .put("playbackMode", playbackMode.name())
                .put("currentIndex", currentIndex)
                .put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // A missing uri or type throws JSONException. The other track fields fall back to
            // null.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.owner = json.optString("owner", null);
        playlist.title = json.optString("title", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.genre = json.optString("genre", null);
        playlist.audioFolder = json.optString("audioFolder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
        // Goes through setCurrentIndex, so a saved index outside the list becomes -1 and the
        // shuffle order starts fresh.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. open() only finds the file
     * and its age, so that a stale file is never read; a read can be cancelled from another thread
     * through state, a write always completes.
     */
    public static class PlaylistFile {

        public enum LoadState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel set on another thread is seen by the read loop.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long lastModified;
        private final Playlist playlist;
        private String filename;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent.
         */
        public void open(Context context, String filename) throws IOException {
            // Once cancelled, the file stays cancelled. open() then returns without throwing and
            // without setting the file name or age.
            if (isCancelled()) {
                return;
            }
            // Set before the existence check, so a missing file moves from READING to FAILED.
            state = LoadState.READING;
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            this.filename = filename;
            // Kept so the caller can judge the file's age before reading it.
            lastModified = file.lastModified();
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist read(Context context) throws IOException {
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after each chunk of up to 4096 chars. The state then
                    // stays CANCELLED and never becomes FAILED.
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                Playlist result = fromJson(new JSONObject(text.toString()));
                state = LoadState.DONE;
                return result;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            // FileOutputStream truncates an existing file of the same name. No cancel is checked,
            // so a started write runs to the end.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). The
     * screens build it straight from their resources; the playlist managers expand it, which
     * downloads each playlist link and puts its live streams in its place. An expansion can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        private static final String PLAYLIST_TYPES = "audio/x-scpls, audio/x-mpegurl, audio/mpegurl, */*";

        public String key;
        public String owner;
        public String title;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        public ExpandType expandType = ExpandType.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private Playlist playlist;
        /**
         * Volatile, since expand() runs on one thread while the status calls and cancel() come
         * from others.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The playlist is named after the context, the screen that builds it.
         */
        public PlaylistExpander(Context context) {
            // No key, so the built playlist has a null id and matches() never matches it.
            this(null, context.getClass().getName());
        }

        public PlaylistExpander(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Adds the tracks of the resource arrays as they are.
         */
        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                // Missing titles, descriptions or types become "" for arrays shorter than the
                // files array.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * The owner defaults to the screen that built the playlist.
         */
        public Playlist build() {
            // Each build copies the items, so tracks added later do not change a playlist that was
            // already built.
            Playlist result = new Playlist(items);
            result.id = key;
            result.name = name;
            result.owner = owner != null ? owner : name;
            result.title = title;
            result.artist = artist;
            result.album = album;
            result.artwork = artwork;
            result.genre = genre;
            result.playbackMode = playbackMode;
            result.repeatMode = repeatMode;
            return result;
        }

        /**
         * Adds the tracks, each playlist link as the live streams it lists. An unreachable link, one
         * without streams, or a cancel leaves getPlaylist() null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                // A cancel stops the loop before the next track. A link that is being read stops
                // at its next line.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        // A failed link throws out of the loop, so the whole expansion ends with
                        // no playlist.
                        items.addAll(download(files[i], at(titles, i), at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // After a cancel the playlist stays null, even if every track was added.
                if (!cancelled) {
                    playlist = build();
                }
            } catch (IOException e) {
                // Only printed; a null getPlaylist() is the signal to callers.
                e.printStackTrace();
            } finally {
                // In finally, so isRunning() turns false on every exit, including unchecked
                // exceptions.
                finished = true;
            }
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read into a local, because download() can clear the field between the check and the
            // call.
            HttpURLConnection current = connection;
            if (current != null) {
                // Closing the connection lets a read blocked in download() end without waiting for
                // its timeout.
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isQueued() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private List<AudioItem> download(String url, String title, String description) throws IOException {
            HttpURLConnection link = HttpHelper.openConnection(url, PLAYLIST_TYPES, null, 30000, 60000);
            connection = link;
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // A line is read before the cancel flag is checked, so a cancel stops reading
                // after the current line.
                while ((line = in.readLine()) != null && !cancelled) {
                    text.append(line).append('\n');
                }
            } finally {
                // Cleared before the disconnect, so cancel() does not reach a connection that is
                // already closed.
                connection = null;
                link.disconnect();
            }
            List<AudioItem> streams = parseStreams(text.toString(), title, description);
            // After a cancel, an empty list is returned instead of an error.
            if (streams.isEmpty() && !cancelled) {
                throw new IOException("No streams in " + url);
            }
            return streams;
        }

        /**
         * The live streams of a .pls ("[playlist]", FileN=, TitleN=) or .m3u (url lines, titles in
         * "#EXTINF:length,title") text; other lines, such as an error page's, are no streams. Each stream takes the given title, or its own when none is
         * given.
         */
        static List<AudioItem> parseStreams(String text, String title, String description) {
            // Sorted by number, so .pls entries come out in numeric order: File2 written before
            // File1 still gives 1 then 2.
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            // Trimmed first, so leading blank lines do not hide a "[playlist]" header. The split
            // takes both \n and \r\n endings.
            String[] lines = text.trim().split("\r?\n");
            // The format is decided by the first line alone.
            boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
            String entryTitle = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (pls) {
                    String lower = line.toLowerCase(Locale.US);
                    int equals = line.indexOf('=');
                    // The prefix test is case-insensitive, so FILE1= is taken. The number lies
                    // between the prefix and '=': "Title10=Name" gives 10, and "File=x" fails to
                    // parse and is skipped.
                    boolean file = lower.startsWith("file");
                    if (equals > 0 && (file || lower.startsWith("title"))) {
                        try {
                            int number = Integer.parseInt(line.substring(file ? 4 : 5, equals).trim());
                            // The FileN and TitleN lines of one number fill the same entry in
                            // either order. A repeated line replaces the earlier value.
                            String[] entry = entries.get(number);
                            if (entry == null) {
                                entry = new String[2];
                                entries.put(number, entry);
                            }
                            entry[file ? 0 : 1] = line.substring(equals + 1).trim();
                        } catch (NumberFormatException e) {
                            // not a numbered entry
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title applies only to the next url line. An #EXTINF without a comma
                    // clears it.
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.contains("://")) {
                    // m3u entries are keyed 0, 1, 2… in the order they appear.
                    entries.put(entries.size(), new String[]{line, entryTitle});
                    entryTitle = null;
                }
            }
            List<AudioItem> streams = new ArrayList<AudioItem>();
            for (String[] entry : entries.values()) {
                // A .pls entry with a Title line but no File line has no url and is dropped.
                if (entry[0] != null && entry[0].length() > 0) {
                    // The given title wins over the entry's own. An empty given title, such as the
                    // "" from at(), counts as none.
                    String streamTitle = title != null && title.length() > 0 ? title : entry[1];
                    streams.add(new AudioItem(entry[0], streamTitle, description, AudioItem.Type.LIVE_STREAM));
                }
            }
            return streams;
        }

        private static String at(String[] values, int index) {
            // Meant for indexes from 0 up; any index past the end gives "".
            return index < values.length ? values[index] : "";
        }
    }
}
