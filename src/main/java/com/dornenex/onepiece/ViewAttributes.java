package com.dornenex.onepiece;

/**
 * Attribute sets of the app's custom views, as passed to obtainStyledAttributes.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    /** Attribute arrays, one per view. */
    public static final class Styleable {

        /**
         * Attributes of {@link com.dornenex.onepiece.AspectRatioImageView} (res/values/attrs_aspect.xml),
         * sorted by attribute id as obtainStyledAttributes needs. Their indices: 0 fitFromRatio
         * (flags: 1 width, 2 height), 1 heightRatio, 2 parentView, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
