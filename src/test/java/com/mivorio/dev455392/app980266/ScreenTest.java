package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        Host.registerMedia(5000);
    }

    private <T extends MivorioActivity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        host.run();
        return controller.get();
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithTitleAndTracks() {
        Audio539004 screen = open(Audio539004.class);
        assertEquals("Tones and Streams", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low tone", rowTitle(list, 0));
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
