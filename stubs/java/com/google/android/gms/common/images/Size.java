// Stand-in for the Google Play services class com.google.android.gms.common.images.Size,
// used because the real one comes with Play services, which this build cannot have.
package com.google.android.gms.common.images;

/**
 * An immutable width and height in pixels.
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
