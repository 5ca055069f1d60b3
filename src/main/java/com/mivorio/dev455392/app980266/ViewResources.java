package com.mivorio.dev455392.app980266;

/**
 * Attribute arrays of the app's custom views
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class Styleable {
        /**
         * adjust, heightRatio, parentId, widthRatio, in the order aapt gives them
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
