/*
 * Tests Playlist without any service: a JSON round trip through PlaylistFile, parsing of .pls and
 * .m3u link bodies, advancing under each repeat and playback mode, and index checks. tracks builds
 * count asset items named track0.mp3, track1.mp3 and so on, with the given modes. walk advances a
 * playlist a number of times and spells out the resulting indices, writing "end" wherever advance
 * returns false, so a whole sequence can be compared as one string.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same names serve as files, titles and descriptions, so item i has the uri "track" + i +
     * ".mp3", which indexOfUri relies on below.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeat, Playlist.PlaybackMode playback) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Screen");
        expander.repeatMode = repeat;
        expander.playbackMode = playback;
        return expander.expand(files, files, files, types).getPlaylist();
    }

    /**
     * For example, three tracks with repeat OFF give "012end" in four steps: a fresh playlist's
     * first advance lands on 0, and the fourth finds no next track.
     */
    private static String walk(Playlist playlist, Playlist.AdvanceType type, int steps) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            text.append(playlist.advance(type) ? String.valueOf(playlist.getCurrentIndex()) : "end");
        }
        return text.toString();
    }

    @Test
    public void jsonRoundTripThroughPlaylistFile() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Screen");
        expander.owner = "Owner";
        expander.title = "Title";
        expander.genre = "Genre";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        // One item of each type (asset, remote and live stream), with an empty description in the
        // middle to see that empty values survive the round trip.
        Playlist playlist = expander.expand(new String[]{"a.mp3", "http://x/b.mp3", "http://x/live"},
                new String[]{"A", "B", "C"}, new String[]{"dA", "", "dC"}, new String[]{"asset", "remote", "live_stream"})
                .getPlaylist();
        playlist.itemAt(0).album = "Album";
        playlist.itemAt(0).year = "1999";
        // The current index is set to 2, so the round trip is also checked to keep it.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistFile(playlist).write(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "round.json");
        // open is expected to fill lastModified from the file, which was written moments ago, so
        // it must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.lastModified) < 60000);
        Playlist read = file.read(context);
        assertTrue(read.matches(playlist));
        assertEquals("Screen Owner Title Genre ALL_TRACKS SHUFFLE 2", read.name + " " + read.owner + " " + read.title + " "
                + read.genre + " " + read.repeatMode + " " + read.playbackMode + " " + read.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            assertTrue(read.itemAt(i).isSameAs(playlist.itemAt(i)));
            assertEquals(playlist.itemAt(i).description, read.itemAt(i).description);
        }
        assertEquals("Album 1999", read.itemAt(0).album + " " + read.itemAt(0).year);

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.open(context, "round.json");
        // A file marked CANCELLED between open and read must read as null.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        assertNull(cancelled.read(context));
        try {
            new Playlist.PlaylistFile().open(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // absent file
        }
    }

    @Test
    public void plsAndM3uParsing() {
        // CRLF line ends, a leading blank line and out-of-order keys; entries are still expected
        // in number order, each a live stream, with "d" as the description for all.
        List<AudioItem> pls = Playlist.PlaylistExpander.parseStreams("\n[playlist]\r\nNumberOfEntries=2\r\nTitle2=Second\r\n"
                + "File2=http://s/2\r\nFile1=http://s/1\r\nTitle1=First\r\nLength1=-1\r\nVersion=2\r\n", "", "d");
        assertEquals(2, pls.size());
        assertEquals("http://s/1 First http://s/2 Second",
                pls.get(0).uri + " " + pls.get(0).title + " " + pls.get(1).uri + " " + pls.get(1).title);
        assertTrue(pls.get(0).type.isLiveStream() && "d".equals(pls.get(1).description));

        // The comment and the blank line are skipped, and an EXTINF title names only the URL after
        // it; the second URL gets the fallback title, here null.
        List<AudioItem> m3u = Playlist.PlaylistExpander.parseStreams("#EXTM3U\n#EXTINF:-1,Own title\nhttp://s/a\n"
                + "# comment\n\nhttp://s/b\n", null, null);
        assertEquals("http://s/a Own title http://s/b null",
                m3u.get(0).uri + " " + m3u.get(0).title + " " + m3u.get(1).uri + " " + m3u.get(1).title);
        // A bare URL with no title line takes the fallback title passed in.
        assertEquals("Station", Playlist.PlaylistExpander.parseStreams("http://s/a\n", "Station", null).get(0).title);
        // A body with no stream lines gives an empty list instead of an item.
        assertTrue(Playlist.PlaylistExpander.parseStreams("<html>not found</html>\n", "", "").isEmpty());
    }

    @Test
    public void repeatAndShuffleAdvance() {
        Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC;
        Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL;
        // With repeat OFF, both advance types stop after the last track.
        assertEquals("012end", walk(tracks(3, Playlist.RepeatMode.OFF, Playlist.PlaybackMode.SEQUENTIAL), auto, 4));
        assertEquals("012end", walk(tracks(3, Playlist.RepeatMode.OFF, Playlist.PlaybackMode.SEQUENTIAL), manual, 4));
        // ALL_TRACKS wraps from 2 back to 0.
        assertEquals("0120", walk(tracks(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackMode.SEQUENTIAL), auto, 4));
        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK, Playlist.PlaybackMode.SEQUENTIAL);
        // ONE_TRACK repeats the current track on automatic advance, while manual advance moves on
        // and wraps, and previous from 0 goes to 2.
        assertEquals("000", walk(one, auto, 3));
        assertEquals("120", walk(one, manual, 3));
        assertTrue(one.previous() && one.getCurrentIndex() == 2);
        Playlist off = tracks(3, Playlist.RepeatMode.OFF, Playlist.PlaybackMode.SEQUENTIAL);
        // Under OFF, index 0 has nothing before it.
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // A shuffle round plays every track once, starting from the chosen one.
        Playlist shuffled = tracks(5, Playlist.RepeatMode.OFF, Playlist.PlaybackMode.SHUFFLE);
        shuffled.setCurrentIndex(3);
        Set<Integer> played = new HashSet<>();
        played.add(3);
        while (shuffled.advance(auto)) {
            assertTrue(played.add(shuffled.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        int last = shuffled.getCurrentIndex();
        // previous and then manual advance must return to the same track, so the shuffle order is
        // kept rather than redrawn.
        assertTrue(shuffled.previous());
        assertTrue(shuffled.advance(manual) && shuffled.getCurrentIndex() == last);
        // Under ALL_TRACKS a new round never starts with the track just played.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Each pass makes one advance that begins a new five-track round, checks it, then walks
        // the other four steps of that round, so twenty round starts are tested.
        for (int round = 0; round < 20; round++) {
            last = shuffled.getCurrentIndex();
            shuffled.advance(auto);
            assertNotEquals(last, shuffled.getCurrentIndex());
            walk(shuffled, auto, 4);
        }
    }

    @Test
    public void indexChecks() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF, Playlist.PlaybackMode.SEQUENTIAL);
        assertTrue(playlist.isValidIndex(0) && playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(3));
        // Out-of-range positions give null instead of throwing.
        assertNull(playlist.itemAt(3));
        assertNull(playlist.uriAt(-1));
        assertFalse(playlist.canModify(-1));
        playlist.setCurrentIndex(1);
        // With current index 1, index 1 may be modified and index 2 may not.
        assertTrue(playlist.canModify(1));
        assertFalse(playlist.canModify(2));
        assertEquals(2, playlist.indexOfUri("track2.mp3"));
        // An out-of-range current index clears the position to -1 instead of keeping the old one.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        // True for a pair of the station's track arrays, false for a pair of activity_000_classes.
        assertTrue(Playlist.hasResources(context, R.array.Radio19474_track_types, R.array.Radio19474_track_files));
        assertFalse(Playlist.hasResources(context, R.array.activity_000_classes, R.array.activity_000_classes));
    }
}
