/*
 * Runs one test that walks the two screens in turn on a single Host built from the Robolectric
 * application, calling Host.registerMedia(5000) once before either screen opens. show() sets up a
 * screen, lets the host run, clicks row 0, runs the host again and advances the main looper. It
 * then prints the toolbar title, every list row and the playing track, and draws the decor view
 * into a PNG.
 */
package com.mivorio.dev455392.app980266;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: opens each launcher screen, plays its first track,
 * prints what the screen shows and writes a picture of it to target/SCREEN.png. The screens'
 * remote tracks need the stand-in stream server (stubs/StreamServer.java) on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        Host.registerMedia(5000);
        show(host, Audio539004.class);
        show(host, Audio539236.class);
    }

    private static void show(Host host, Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        ((PlaylistAdapter.ItemClickListener) activity).onItemClick(0);
        host.run();
        // Advances the paused main looper by 1.5 s of virtual time, so main-thread tasks posted
        // with delays up to then run before the text views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("== " + screen.getSimpleName() + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
            System.out.println("  " + row + ". " + item.title + " - " + item.description);
        }
        System.out.println("  playing: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if there is no target folder,
        // FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: target/" + screen.getSimpleName() + ".png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
