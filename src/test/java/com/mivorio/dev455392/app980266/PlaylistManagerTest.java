/*
 * Tests each of the five playlist manager services by sending them intents with prefixed actions
 * and extras, then checking three things: the local broadcasts they send, the status that
 * readStatus reads back, and the playlist held in the manager's static property. Each intent is
 * started through Host, which runs the manager and any services it starts until none are left. The
 * property and method names differ per manager (CurrentPlaylist or LastPlaylist), so they are
 * reached by reflection. The Host must be built before the receiver is registered, because its
 * constructor clears the LocalBroadcastManager singleton.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each of the five playlist managers, started by intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all five managers and are formed by appending a name, as in
     * EXTRA + "STATUS"; only the action prefix differs per manager.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app980266.PlaylistManager.extra.";

    /**
     * Each row holds a screen's class prefix and the name of its manager's playlist property;
     * "{0}" labels each run with the prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio538971", "CurrentPlaylist"}, {"Audio539004", "CurrentPlaylist"}, {"Audio539231", "CurrentPlaylist"},
            {"Audio539232", "CurrentPlaylist"}, {"Audio539236", "LastPlaylist"}});
    }

    private final Class<? extends Service> manager;
    private final String playlistProperty;
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Host host;
    private String prefix;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen, String playlistProperty) throws Exception {
        // For the row "Audio539004" this loads
        // com.mivorio.dev455392.app980266.Audio539004_PlaylistManager; a misspelled row fails with
        // ClassNotFoundException before any test runs.
        this.manager = (Class<? extends Service>) Class.forName("com.mivorio.dev455392.app980266." + screen + "_PlaylistManager");
        this.playlistProperty = playlistProperty;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // getActionPrefix is static, so it is invoked with a null receiver.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Every category on an intent must be in the filter for it to match, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The offset skips the prefix plus the ten characters of "broadcast.", so prefix +
                // "broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // A playlist with a known id is set as current, and the expand test checks that this id
        // survives expansion.
        Playlist shell = new Playlist.PlaylistExpander(app).build();
        shell.id = "test/playlist_1";
        playlist("set", shell);
    }

    private Object playlist(String verb, Object... args) throws Exception {
        // Setters take one Playlist and getters take none, so the count of arguments picks the
        // overload.
        Method method = args.length > 0 ? manager.getDeclaredMethod(verb + playlistProperty, Playlist.class) : manager.getDeclaredMethod(verb + playlistProperty);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private PlaylistStatus status() throws Exception {
        // readStatus takes a ContextWrapper, which the Application is.
        Method method = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
        method.setAccessible(true);
        return (PlaylistStatus) method.invoke(null, app);
    }

    private Intent intent(String action, String filename) {
        // The intent names the manager as its component, so Host.start can find the class from the
        // component name.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expand() {
        Intent intent = intent("EXPAND", "test.json");
        // All managers are expanded from Audio539004's arrays, which give the four tracks the test
        // expects.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539004_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539004_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539004_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539004_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void start(Intent intent) {
        // startService only queues the intent; host.run then starts the manager and idles the main
        // looper so that its broadcasts arrive.
        app.startService(intent);
        host.run();
    }

    @Test
    public void expandSavesAndLoadHonoursTheMaximumAge() throws Exception {
        start(expand());
        // broadcasts accumulates over the whole test, so the later loads are read at indices 2, 3
        // and 4.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) playlist("get");
        assertEquals(4, expanded.size());
        assertEquals("test/playlist_1", expanded.id);

        // The cast makes the varargs array hold one null; without it, args itself would be null
        // and args.length would throw.
        playlist("set", (Playlist) null);
        Intent load = intent("LOAD", "test.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        start(load);
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) playlist("get");
        assertEquals(true, loaded.matches(expanded));

        // Waiting 20 ms makes the saved file older than the 10 ms maximum age set next, so the
        // load reports STALE.
        Thread.sleep(20);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        start(load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(3));

        // This file was never written, so the load reports NOT_FOUND.
        start(intent("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.get(4));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio539004_track_files,
                R.array.Audio539004_track_titles, R.array.Audio539004_track_descriptions, R.array.Audio539004_track_types).build();
        playlist("set", playlist);
        start(intent("SAVE", "saved.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        assertEquals(true, loader.createPlaylist(app).matches(playlist));
    }

    @Test
    public void cancelBeforeAnExpansionReportsItCancelled() throws Exception {
        // The service is only created, not started, so the CANCEL is delivered by a direct
        // onStartCommand call.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The expansion then runs on the test thread after the cancel, and host.run delivers the
        // resulting broadcast.
        handle.invoke(controller.get(), expand());
        host.run();
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(0));
    }
}
