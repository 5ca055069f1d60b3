package com.mivorio.dev455392.app980266;

/**
 * Largest bitmap a hardware canvas draws, recorded by MaxTextureSizeLinearLayout; 0 until known
 */
public final class BitmapLimits {
    /**
     * Set by MaxTextureSizeLinearLayout; zero means the limit is not yet known.
     */
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
