/*
 * Tests four pieces in isolation: how AspectRatioImageView measures, how
 * MaxTextureSizeLinearLayout records bitmap limits, how the screen list lets go of its adapter on
 * teardown, and which decode format Glide ends up with. A plain Activity built for each test
 * instance supplies the context and window. imageView gives each image view a 200 by 100 drawable,
 * so every expected size keeps a 2:1 ratio.
 */
package com.mivorio.dev455392.app980266;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The custom views and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view) {
        // The same EXACTLY 300 spec serves as both width and height, so a result of 150 shows that
        // the view overrides the height it is given.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioWithinAnAncestorsShare() {
        // With no ancestor limit, the width stays 300 and the height is 300 / 2 = 150.
        AspectRatioImageView free = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3").build());
        measure(free);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // A widthRatio of 0.5 of the 400 px ancestor found by id caps the width at 200, and the
        // 2:1 drawable makes the view 100 high.
        AspectRatioImageView capped = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(capped);
        measure(capped);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // no ancestor carries the id: the walk ends at the window's root
        AspectRatioImageView unmatched = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@id/title_text").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(unmatched);
        measure(unmatched);
        assertEquals(300, unmatched.getMeasuredWidth());

        // in a vertical scroll the height is unspecified and follows the width
        free.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOnceFromAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A Canvas subclass that reports hardware acceleration and fixed limits of 4096 by 2048,
        // so onDraw sees a hardware canvas with known limits.
        Canvas hardware = new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        };
        assertTrue(!layout.willNotDraw());
        // Called directly, with no window and no draw pass.
        layout.onDraw(hardware);
        // BitmapLimits holds these values in static fields, which everything in the same class
        // loader shares.
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        // Once the layout has the limits it switches its own drawing off, so the framework may
        // skip its onDraw afterwards.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void screenListDropsItsAdapterWhenItLeavesTheWindow() {
        // The Host exists before the screen is built and runs its pending work after setup, as in
        // the other screen tests.
        Host host = new Host(RuntimeEnvironment.getApplication());
        ActivityController<Audio539004> controller = Robolectric.buildActivity(Audio539004.class).setup();
        host.run();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // Destroying the activity takes the list out of the window, and that is when the list is
        // expected to drop its adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesWithTheRegisteredModulesFormat() throws Exception {
        // Reads Glide's private field by reflection; if the field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton on first use, so the value read is the one set while
        // Glide was configured.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
