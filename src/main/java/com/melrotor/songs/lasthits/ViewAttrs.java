package com.melrotor.songs.lasthits;

/**
 * Names the styleables that aapt generates for the app's own views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * Indices: 0 proportionalDimension, 1 heightRatio, 2 limitingAncestor, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
