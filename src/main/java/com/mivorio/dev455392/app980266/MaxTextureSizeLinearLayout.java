/*
 * A LinearLayout that reads the largest bitmap width and height a hardware-accelerated canvas
 * accepts, stores them in BitmapLimits, and then turns its own drawing off again.
 */
package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when nothing needs drawing, so drawing is switched
        // on to get one onDraw call.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing goes off after the first onDraw, so later frames skip it; if that first canvas
        // was software-drawn or the API level is too old, BitmapLimits is left unchanged.
        setWillNotDraw(true);
    }
}
