/*
 * Tests AudioCacheService and FileDownloader by starting them with intents, then checking cache
 * entries, files on disk and the local broadcasts they send. setUp reports external storage as
 * mounted, makes AsyncTasks run at once on the calling thread, and records each listed broadcast's
 * action without the prefix, in arrival order. Cache maps are held statically by file name, so
 * they are cleared with putCacheMap and null. Most steps go through start, which starts a service
 * and calls host.run() before the assertions.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService and FileDownloader, started by intent as the host does. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = "com.mivorio.dev455392.app980266.";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Host host;
    private StreamFixture server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        server = new StreamFixture();
        // Reports MEDIA_MOUNTED, the state that StorageChecker.isStorageAvailable requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's work synchronously inside execute, so its results exist by the
        // time the start call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR", "AUTOPLAY"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, such as AudioCache.broadcast.DOWNLOADED, which
                // is what the assertions compare against.
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        // Drops the in-memory map for the default cache file so the next test does not see this
        // test's entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        return intent;
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.run();
    }

    @Test
    public void downloadEndsInTheCacheAndPlaysWhenAsked() {
        Intent download = cacheIntent("DOWNLOAD", StreamFixture.SONG);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        // The AUTOPLAY intent is sent as a global broadcast, so it is looked for among the
        // application's broadcast intents, not in the local list.
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(PREFIX + "AUTOPLAY"), 0));
        start(download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        CacheItem item = cache.getCacheItem(StreamFixture.SONG);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        // The cached file must hold every byte the fixture served and must lie inside the cache
        // directory.
        assertEquals(StreamFixture.SONG_BYTES.length, new File(item.path).length());
        assertTrue(item.path.startsWith(cache.getCacheDirectory()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> (PREFIX + "AUTOPLAY").equals(intent.getAction())));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        start(cacheIntent("DELETE", StreamFixture.SONG));
        assertFalse(new File(item.path).exists());
        // DELETE removes the file but keeps the entry, which is now READY instead of DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(StreamFixture.SONG).status);
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void unacceptableMimeTypeEndsInError() {
        // This source is expected to be refused for its MIME type, leaving no partial file.
        start(cacheIntent("DOWNLOAD", StreamFixture.PAGE));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(StreamFixture.PAGE).status);
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getCacheItem(StreamFixture.PAGE).path).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.startDownload(StreamFixture.SLOW, false, false, null);
        // The FileDownloader intent that the cache started is taken from the started-services
        // queue and run by hand, so the test controls its start ids and looper.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The download runs off the main thread, so the loop polls for up to 200 rounds of 10 ms,
        // idling the main looper each time, until the status reaches DOWNLOADING.
        for (int wait = 0; wait < 200 && cache.getCacheItem(StreamFixture.SLOW).status != CacheItem.CacheStatus.DOWNLOADING; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cache.cancelDownload(StreamFixture.SLOW);
        // cancelDownload is expected to have started FileDownloader again; that intent goes to the
        // same instance as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // IntentService keeps its worker looper in the private field mServiceLooper. Idling it
        // runs the queued work, and idling the main looper afterwards delivers the resulting
        // broadcasts.
        shadowOf((Looper) looper.get(downloader.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(StreamFixture.SLOW).status);
        assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(new File(cache.getCacheItem(StreamFixture.SLOW).path).exists());
    }

    @Test
    public void savedCacheIsLoadedBackAndOtherCachesMergedIn() throws Exception {
        start(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        AudioCacheService first = host.service(AudioCacheService.class);
        // Points the service at audio_cache.dat, the map that SAVE_CACHE and LOAD_CACHE below work
        // on.
        first.selectCache("audio_cache.dat");
        start(cacheIntent("DOWNLOAD", StreamFixture.SONG));
        start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://localhost:8765/other.wav", CacheItem.CacheStatus.QUEUED);
        AudioCacheService.putCacheMap("Audio539004_cache.dat", other);
        // AudioCacheSaver writes the map registered under this name to the app's file storage,
        // where mergeAndDelete later finds it.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "Audio539004_cache.dat"));
        host.run();

        // a new process: nothing in memory, the saved file is all there is
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio539004_cache.dat", null);
        // Stopping the service and starting a fresh one leaves only what was written to files.
        host.stop(AudioCacheService.class);
        start(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        AudioCacheService second = host.service(AudioCacheService.class);
        second.selectCache("audio_cache.dat");
        start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        // The reloaded entry keeps the pinned flag it had when it was saved.
        assertTrue(second.getCacheItem(StreamFixture.SONG).pinned);

        // Merges the other cache's entries into the selected one, then deletes its file, which
        // getFileStreamPath checks below.
        second.mergeAndDelete("Audio539004_cache.dat");
        host.run();
        assertTrue(second.isTracked("http://localhost:8765/other.wav"));
        assertFalse(app.getFileStreamPath("Audio539004_cache.dat").exists());
    }

    @Test
    public void fileDownloaderReportsEachStage() {
        Intent download = new Intent(app, FileDownloader.class);
        download.putExtra(PREFIX + "extra.FROM_URI", StreamFixture.SONG);
        download.putExtra(PREFIX + "extra.TO_PATH", new File(app.getCacheDir(), "song.wav").getPath());
        start(download);
        // Expects exactly these three broadcasts, in this order, with a single PROGRESS report for
        // this fixture.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), broadcasts);
        assertEquals(StreamFixture.SONG_BYTES.length, new File(app.getCacheDir(), "song.wav").length());

        // a folder as target: the file is named after the source address
        download.putExtra(PREFIX + "extra.TO_PATH", app.getFilesDir().getPath());
        // The same intent is reused with only TO_PATH replaced, and the broadcast list is not
        // cleared between the two runs.
        start(download);
        assertEquals(StreamFixture.SONG_BYTES.length, new File(app.getFilesDir(), "song.wav").length());
    }
}
