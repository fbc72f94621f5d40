/*
 * Keeps the latest face reported by the detector and, on each overlay draw, turns its camera-frame
 * box into view coordinates through the overlay's translate helpers. updateFace may be called off
 * the UI thread; it stores the face and asks the overlay to redraw.
 */
package com.jalvarel.rdservice.ui.face;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.vision.face.Face;

/**
 * Draws a box around the tracked face on the overlay.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Paint mBoxPaint;
    /**
     * Volatile so a face set on another thread is seen by draw; getFaceRect reads it once into a
     * local so the null check and the use see the same face.
     */
    private volatile Face mFace;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        mBoxPaint = new Paint();
        mBoxPaint.setColor(Color.GREEN);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    public void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    /**
     * The face box in camera-frame pixels, or null before the first face.
     */
    public Rect getFaceRect() {
        Face face = mFace;
        if (face == null) {
            return null;
        }
        PointF position = face.getPosition();
        // Coordinates are truncated: position (10.7, 20.2) with width 50 gives left 10 and right
        // 60.
        return new Rect((int) position.x, (int) position.y,
                (int) (position.x + face.getWidth()), (int) (position.y + face.getHeight()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getFaceRect();
        if (rect == null) {
            return;
        }
        float x1 = translateX(rect.left);
        float x2 = translateX(rect.right);
        // For the front camera translateX mirrors, so the left edge maps to the larger x; min and
        // max restore the order. With a 1080-wide view at scale 1, left 100 and right 300 become
        // 980 and 780, drawn from 780 to 980.
        canvas.drawRect(Math.min(x1, x2), translateY(rect.top), Math.max(x1, x2), translateY(rect.bottom), mBoxPaint);
    }
}
