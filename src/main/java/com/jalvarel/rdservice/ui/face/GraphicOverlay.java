package com.jalvarel.rdservice.ui.face;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A view drawn on top of the camera preview. It draws a set of graphics given in camera-frame
 * coordinates, scaled to the view and mirrored for the front camera.
 */
public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private final Set<Graphic> mGraphics = new LinkedHashSet<>();
    private Size mPreviewSize = null;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;
    private float mWidthScale = 1.0f;
    private float mHeightScale = 1.0f;

    /**
     * Something drawn on the overlay. Coordinates given to the helpers are in camera-frame pixels.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * mOverlay.mWidthScale;
        }

        public float scaleY(float vertical) {
            return vertical * mOverlay.mHeightScale;
        }

        public float translateX(float x) {
            if (mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adding a graphic already shown does nothing more than redraw.
     */
    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Called by the preview with the camera's preview size and facing.
     */
    public void setCameraInfo(Size previewSize, int facing) {
        synchronized (mLock) {
            mPreviewSize = previewSize;
            mFacing = facing;
        }
        postInvalidate();
    }

    /**
     * The preview size, or null until the preview has started.
     */
    public Size getPreviewSize() {
        synchronized (mLock) {
            return mPreviewSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Graphic> graphics;
        synchronized (mLock) {
            if (mPreviewSize != null && mPreviewSize.getWidth() > 0 && mPreviewSize.getHeight() > 0) {
                mWidthScale = (float) getWidth() / mPreviewSize.getWidth();
                mHeightScale = (float) getHeight() / mPreviewSize.getHeight();
            }
            graphics = new ArrayList<>(mGraphics);
        }
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
