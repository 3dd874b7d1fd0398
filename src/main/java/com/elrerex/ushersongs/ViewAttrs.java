package com.elrerex.ushersongs;

/**
 * The styleable attribute arrays that the views read, as aapt generates them in R.
 */
final class ViewAttrs
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
