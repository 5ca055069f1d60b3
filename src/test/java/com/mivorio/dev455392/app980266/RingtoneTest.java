/*
 * Sets a row's sound as the ringtone, notification or alarm sound on both screens, chosen through
 * ScreenTest.contextItem, and checks the default URIs that RingtoneManager then holds. Setup
 * mounts external storage and grants WRITE_EXTERNAL_STORAGE before any screen opens. openScreen
 * runs StreamFixture only while the screen is created and the Host has run, since that is when
 * remote entries are fetched.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** On both screens, a row's sound becomes the ringtone, notification or alarm sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RingtoneTest {
    /**
     * "{0}" labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio539004.class}, {Audio539236.class}});
    }

    private final Class<? extends MivorioActivity> screenClass;
    private Application app;
    private Host host;
    private Activity screen;

    public RingtoneTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void openScreen() throws Exception {
        try (StreamFixture server = new StreamFixture()) {
            screen = Robolectric.buildActivity(screenClass).setup().get();
            host.run();
        }
    }

    @Test
    public void alarmSoundBecomesAStoredCopyOfTheTrack() throws Exception {
        openScreen();
        ScreenTest.contextItem(screen, 0, "Set as alarm sound");
        // Runs any service the menu choice started, so the copy is stored before the URI is read.
        host.run();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        // The stored sound must be a byte-for-byte copy of the tone_a.wav asset.
        try (InputStream asset = app.getAssets().open("tone_a.wav"); InputStream stored = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
        }
        // Only the chosen kind of sound is set; the notification sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() throws Exception {
        openScreen();
        // Row 3 is a live stream, so it is refused with a toast and no service is queued; host.run
        // is not needed.
        ScreenTest.contextItem(screen, 3, "Set as notification sound");
        assertEquals("A live stream cannot be used as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedWriteSettingsSetsNothing() throws Exception {
        // Setting the WRITE_SETTINGS app op to MODE_ERRORED makes the screen ask for the
        // permission through a dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openScreen();
        ScreenTest.contextItem(screen, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work start the settings activity that is read next.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns RESULT_CANCELED for that activity, as when the user declines, so no alarm sound
        // may be set.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
