/*
 * Runs every test once per screen class, driving the track-info dialog that a row's context menu
 * opens. Each test gets its own StreamFixture and Host. AsyncTask work goes into lookups instead
 * of onto a thread, so a test chooses when a lookup runs: it drains the queue, then idles the main
 * looper so the results reach the dialog. Row 3 behaves as the live stream, whose status comes
 * from the fixture, and row 0 as the tone_a.wav asset.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Track info on both screens: long-press a row, "Track info". */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio539004.class}, {Audio539236.class}});
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final List<Runnable> lookups = new ArrayList<>();
    private StreamFixture server;
    private Host host;
    private ActivityController<? extends MivorioActivity> controller;

    public TrackInfoTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        server = new StreamFixture();
        host = new Host(RuntimeEnvironment.getApplication());
        // This must come before setup so that tasks started while the screen is created are queued
        // too. Each queued Runnable runs only when a test calls it, on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        controller = Robolectric.buildActivity(screenClass).setup();
        host.run();
    }

    @After
    public void close() {
        // Frees port 8765 for the next test's fixture.
        server.close();
    }

    /** Asks for a row's info and runs the lookup to its end. */
    private Dialog trackInfo(int row) {
        ScreenTest.contextItem(controller.get(), row, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A while loop rather than one pass, so that tasks queued by running tasks also run,
        // oldest first.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views give null, which lets tests assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        Dialog dialog = trackInfo(3);
        assertTrue(dialog.isShowing());
        assertEquals("Live radio\n\nTest Song", text(dialog, R.id.title_text));
        // Each figure comes from the fixture's default status: 3 listeners, 4 unique, peak 5,
        // maximum 32 and 64 kbps.
        assertEquals("Stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 64 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("The endless live stream of the stream server", text(dialog, R.id.description_text));
    }

    @Test
    public void failedStatusIsRememberedAndNotAskedAgain() {
        server.status = "no status here";
        Dialog dialog = trackInfo(3);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        server.status = "3,1,5,32,4,64,Test Song";
        dialog = trackInfo(3);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // A total of one request shows that the second lookup reused the failure instead of asking
        // the server again.
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void assetShowsItsEmbeddedMetadata() throws Exception {
        long offset = controller.get().getAssets().openFd("tone_a.wav").getStartOffset();
        Host.registerMedia(5000);
        // The key joins "asset@" with the asset's start offset from openFd. The registered artist
        // is expected as the second paragraph of the title text.
        Host.registerMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Dialog dialog = trackInfo(0);
        assertEquals("Low tone\n\nTone Maker", text(dialog, R.id.title_text));
        assertEquals("A short tone at 440 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        ScreenTest.contextItem(controller.get(), 3, "Track info");
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup queued before the cancel still runs here, yet the server sees no status
        // request and no info dialog replaces the hidden progress dialog.
        lookups.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.statusRequests.get());
    }

    /** Recreates the screen; the host then restores its dialog, which Robolectric's activity shadow leaves out. */
    private void recreateWith(int dialogId) {
        controller.recreate();
        // Passes the dialog id the test expects the recreated screen to restore, then drains any
        // lookups that restoring queues.
        controller.get().showDialog(dialogId);
        host.run();
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoDialogSurvivesRecreation() {
        // The dialog is dismissed before recreation, yet after dialog 2 is shown the same info
        // text is expected back.
        trackInfo(3).dismiss();
        recreateWith(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio\n\nTest Song", text(dialog, R.id.title_text));

        // recreated while an asset's lookup runs, before a loaded playlist is back
        dialog.dismiss();
        // Leaves the asset's lookup queued, so recreation happens before it has run.
        ScreenTest.contextItem(controller.get(), 0, "Track info");
        recreateWith(3);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A short tone at 440 Hz", text(dialog, R.id.description_text));
    }
}
