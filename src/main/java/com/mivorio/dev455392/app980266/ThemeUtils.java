package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource an attribute of the context's theme points at, 0 if none
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the resource id of a reference; a literal value or
        // any other type yields 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context themed(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the primary text colour of a themed context
     */
    public static int extractColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * @return the inactive colour: the active colour at half its alpha
     */
    public static int deriveColor(Context themed, int activeColor) {
        // An alpha of 255 becomes 127, a fully transparent colour stays transparent, and the RGB
        // channels are kept.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // If the attribute does not resolve, data stays 0, a transparent colour.
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            // A colour resource, possibly a state list, gives its default colour; otherwise data
            // holds the literal colour.
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
