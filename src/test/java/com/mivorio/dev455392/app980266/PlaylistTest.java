/*
 * Tests Playlist on its own, without services. The tests cover how advance and previous move under
 * each repeat mode, how shuffle orders the tracks, and how a saved playlist loads back through
 * PlaylistLoader while missing or malformed files fail. They also check that remote playlist
 * entries served by StreamFixture are replaced by the entries those lists name.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Supplies the file storage that save and load use and the resource arrays that isExpandable
     * reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks named t0.wav, t1.wav and so on, titled T0, T1 and so on; the
     * titles double as descriptions.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int index = 0; index < count; index++) {
            files[index] = "t" + index + ".wav";
            titles[index] = "T" + index;
            types[index] = "asset";
        }
        return new Playlist.PlaylistExpander("p", "n").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // With the default repeat mode the last track does not advance: advance returns false and
        // the index stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceCause.TRACK_END));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a track end replays the same track, while a manual advance at 310 still
        // moves from 1 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_END));
        assertEquals(2, playlist.currentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing from the last index wraps to 0, and previous from 0 wraps
        // back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceCause.TRACK_END));
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, previous on the first track stays at 0.
        playlist.previous();
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.order = Playlist.Order.SHUFFLE;
        // The shuffled order starts at the current track, index 3, and advancing until it returns
        // false must visit all six tracks exactly once.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>(List.of(playlist.currentIndex()));
        while (playlist.advance(Playlist.AdvanceCause.TRACK_END)) {
            played.add(playlist.currentIndex());
        }
        assertEquals(3, (int) played.get(0));
        assertEquals(6, played.size());
        assertEquals(6, played.stream().distinct().count());
    }

    @Test
    public void savedPlaylistLoadsBackAndBadFilesFail() throws Exception {
        Playlist playlist = tracks(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.folder = "music";
        // The save and the load both go through PlaylistLoader under the same name, so the round
        // trip covers the file format, the repeat mode and the folder.
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.createPlaylist(app);
        assertTrue(loaded.matches(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("music", loaded.folder);
        // The timestamp is taken to be in milliseconds and recent, within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);

        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // reported as NOT_FOUND by the managers
        }
        // Mode 0 is MODE_PRIVATE, which writes the malformed file where load looks for it.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // Once a load has thrown, the loader records the failure.
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void remotePlaylistsAreReplacedByTheirEntries() throws Exception {
        // Audio539236's arrays hold an expandable entry and Audio539004's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio539236_track_types, R.array.Audio539236_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio539004_track_types, R.array.Audio539004_track_files));
        // The server stays up only for the try block, so expansion must complete inside it.
        try (StreamFixture server = new StreamFixture()) {
            Playlist playlist = new Playlist.PlaylistExpander("p", "n").addTracks(
                    new String[] {"http://localhost:8765/list.m3u", "http://localhost:8765/list.pls", "http://localhost:8765/gone.m3u"},
                    new String[] {"M3u", "Pls", "Gone"}, new String[] {"d", "d", "d"}, new String[] {"playlist", "playlist", "playlist"}).build();
            // Three remote lists yield two items: list.m3u and list.pls give one entry each, and
            // gone.m3u gives none.
            assertEquals(2, playlist.size());
            assertArrayEquals(new String[] {"Remote song", "Pls song"}, new String[] {playlist.itemAt(0).title, playlist.itemAt(1).title});
            assertEquals(StreamFixture.SONG, playlist.uriAt(1));
            // The entry taken from the m3u list is remote but is not a live stream.
            assertTrue(playlist.itemAt(0).isRemote() && !playlist.itemAt(0).streamType.isLive());
        }
    }
}
