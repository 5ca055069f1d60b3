/*
 * Drives AudioService with the same action intents a host would send, then checks the playback
 * state, track title and position. setUp records the state extra of each STATE_CHANGED broadcast
 * in order. Each test builds a three-track asset playlist, sends intents and calls host.run()
 * before it asserts anything. Track ends are reached by moving the main looper's clock past the
 * track length.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by intents, as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev455392.app980266.";
    /**
     * Filled in arrival order, so tests can assert the exact sequence of states.
     */
    private final List<String> states = new ArrayList<>();
    private Application app;
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        service = host.audioService;
        // The tests treat each track as 5000 ms long: getDuration is expected to return it, and
        // 5100 ms of looper time passes the end of one track.
        Host.registerMedia(5000);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        // Needed so that broadcasts carrying CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, filter);
    }

    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist", "test");
        // Indexes 0, 1 and 2 are titled A, B and C. Index 0 and index 2 share one file, so the
        // tests tell tracks apart by title.
        return expander.addTracks(new String[] {"tone_a.wav", "tone_b.wav", "tone_a.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        // The tests pass -1 for actions that don't pick a track.
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        host.run();
    }

    @Test
    public void playPauseNextPreviousAndStopByIntent() {
        service.setPlaylist(playlist());
        send("PLAY", 1);
        // A single PLAY is expected to produce exactly two state broadcasts: Preparing, then
        // Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("B", service.getTrackTitle());
        assertEquals(5000, service.getDuration());
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("NEXT", -1);
        assertEquals("C", service.getTrackTitle());
        send("PREVIOUS", -1);
        assertEquals("B", service.getTrackTitle());
        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After STOP the position reads -1, not the last playback position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 2);
        // 5100 ms is past the end of the 5000 ms track, so the track ends once; ONE_TRACK keeps
        // index 2 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(2, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // With repeat OFF, the end of the last track stops playback instead of advancing.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void unplayableSourceIsReportedOnTheScreen() {
        // Preparing this source now throws an IOException, so the tapped row below is expected to
        // reach it and fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StreamFixture.SONG), new IOException("no such file"));
        Audio539004 screen = Robolectric.buildActivity(Audio539004.class).setup().get();
        host.run();
        ScreenTest.row(screen, 2).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        Playlist saved = playlist();
        // The playlist is written to a file instead of being given to the service, so the service
        // has to get it through the load intent below.
        new Playlist.PlaylistLoader(saved).save(app, "Audio539004_playlist.json");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "test/playlist");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio539004_PlaylistManager.createLoadIntent(app, "Audio539004_playlist.json"), 0));
        app.startService(play);
        host.run();
        assertEquals("test/playlist", service.getPlaylist().id);
        assertEquals("B", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
