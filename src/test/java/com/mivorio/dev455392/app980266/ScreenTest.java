/*
 * Drives both screens through their views, menus and seek bar, and checks their text, visibility,
 * toasts and the state of Host's AudioService. Before each test a StreamFixture is started, a Host
 * is built and every media source is registered as lasting 5000 ms, then the screen is opened and
 * the Host is run. After each tap the Host runs again, so that started services and queued looper
 * work finish before the asserts. The static helpers row and contextItem are also used by
 * RingtoneTest.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both screens, driven through their views and menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {
    /**
     * "{1}" labels each run with the screen's toolbar title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio539004.class, "Tones and Streams"}, {Audio539236.class, "Playlist Radio"}});
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final String title;
    private StreamFixture server;
    private Host host;
    private MivorioActivity screen;

    public ScreenTest(Class<? extends MivorioActivity> screenClass, String title) {
        this.screenClass = screenClass;
        this.title = title;
    }

    @Before
    public void open() throws Exception {
        // The server must be up before the screen opens, because Audio539236's manager expands its
        // remote playlist during opening.
        server = new StreamFixture();
        host = new Host(RuntimeEnvironment.getApplication());
        // Registered before setup, so every player reports a 5000 ms duration, shown as "0:05".
        Host.registerMedia(5000);
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
    }

    @After
    public void close() {
        // Stops the server started in open, one per test.
        server.close();
    }

    static View row(android.app.Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not bound, which here
        // ends in a NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    static void contextItem(android.app.Activity screen, int position, String itemTitle) {
        // The row's own listener fills a fresh context menu, and the item is then picked by title;
        // contentEquals is used because getTitle returns a CharSequence.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View view = row(screen, position);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        for (int index = 0; index < menu.size(); index++) {
            if (itemTitle.contentEquals(menu.getItem(index).getTitle())) {
                screen.onContextItemSelected(menu.getItem(index));
                return;
            }
        }
        // Reached only when no item has the title.
        throw new AssertionError("no context menu item " + itemTitle);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Each tap is followed by a Host run, so the service calls it triggers finish first.
        host.run();
    }

    private void tapRow(int position) {
        row(screen, position).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call reads the next share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleControlsAndTracks() {
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low tone", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        // Audio539236's third track is a remote playlist, expanded by its manager into the song it names
        assertEquals(StreamFixture.SONG, ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri);
        // Only Audio539236 saves its playlist, under the screen's simple name followed by
        // "_playlist.json".
        assertEquals(screen instanceof Audio539236, screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndPausedTimeBlinks() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("High tone", text(R.id.track_title));
        // The registered 5000 ms shows as "0:05" and becomes the seek bar's maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Advancing the clock 1000 ms lets playback reach at least 1000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        tap(R.id.pause);
        int pausedAt = host.audioService.getPosition();
        assertTrue(pausedAt >= 1000);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // While paused, the current time blinks, and 600 ms into the pause it is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getPlaylist().currentIndex());
        // Play resumes from the paused position instead of restarting.
        assertTrue(host.audioService.getPosition() >= pausedAt);

        // a row tapped while paused plays its own track from the start
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Captures the shadow of the next MediaPlayer created, so its data source can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        tap(R.id.pause);
        tapRow(2);
        RecyclerView list = screen.findViewById(R.id.recycler);
        String source = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri;
        assertEquals(DataSource.toDataSource(source), created[0].getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // The tapped row starts from the beginning, under 1000 ms, not from the paused position.
        assertTrue(host.audioService.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextPreviousSeekAndStop() {
        tapRow(0);
        tap(R.id.next);
        assertEquals("High tone", host.audioService.getTrackTitle());
        tap(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes this act as a user drag to 2000 ms; idling delivers the seek, which
        // shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndReachTheService() {
        // Each tap moves the repeat indicator on one mode, and the second tap leaves ALL_TRACKS
        // stored in the screen's preferences.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev455392.app980266.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        // The menu choice overrides the indicator, and onPrepareOptionsMenu refreshes the check
        // marks before they are read.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // Playing a row hands both modes to the service.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.Order.SHUFFLE, host.audioService.getPlaylistMode());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing the share text is generic; once row 0 plays it names the track, and
        // a shared row adds its URI.
        assertEquals("Listening to Mivorio Audio", sharedText());
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", sharedText());
        contextItem(screen, 2, "Share");
        assertEquals("Listening to Remote song " + StreamFixture.SONG, sharedText());
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistAgain() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Only Audio539236's menu has a refresh item.
        if (!(screen instanceof Audio539236)) {
            assertNull(refresh);
            return;
        }
        Playlist before = Audio539236_PlaylistManager.getLastPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The item shows an action view while the refresh runs, and it is cleared once the Host
        // run ends.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        Playlist after = Audio539236_PlaylistManager.getLastPlaylist();
        // The refresh installs a new playlist instance whose content matches the old one.
        assertTrue(after != before && after.matches(before));
        assertEquals(PlaylistStatus.SAVED, Audio539236_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so there is no track to go to.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
