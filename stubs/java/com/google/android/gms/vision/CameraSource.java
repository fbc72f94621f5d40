// Stand-in for the Google Play services class com.google.android.gms.vision.CameraSource,
// used because the real one needs a device camera and Play services.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A camera without hardware. Its frames come from feedFrame, which plays the part of the light
 * reaching the sensor, and go to the detector of the started camera source. The preview size is
 * the requested one.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final Object sLock = new Object();
    private static CameraSource sStarted = null;

    private final Detector<?> mDetector;
    private final int mFacing;
    private final Size mRequestedSize;
    private Size mPreviewSize = null;
    private Face mLastFace = null;
    private boolean mReleased = false;

    private CameraSource(Detector<?> detector, int facing, Size requestedSize) {
        mDetector = detector;
        mFacing = facing;
        mRequestedSize = requestedSize;
    }

    /**
     * Hands one frame holding these faces, the size of the preview, to the detector of the
     * camera source that is started. With no started camera source the frame is dropped.
     */
    public static void feedFrame(Face... faces) {
        synchronized (sLock) {
            if (sStarted == null) {
                return;
            }
            Face[] frame = faces == null ? new Face[0] : faces.clone();
            Face largest = null;
            for (Face face : frame) {
                if (face != null && (largest == null || area(face) > area(largest))) {
                    largest = face;
                }
            }
            if (largest != null) {
                sStarted.mLastFace = largest;
            }
            sStarted.mDetector.receiveFrame(frame, sStarted.mPreviewSize);
        }
    }

    private static float area(Face face) {
        return face.getWidth() * face.getHeight();
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (sLock) {
            if (mReleased) {
                throw new IOException("Camera source was released");
            }
            mPreviewSize = mRequestedSize;
            sStarted = this;
        }
        return this;
    }

    public void stop() {
        synchronized (sLock) {
            if (sStarted == this) {
                sStarted = null;
            }
        }
    }

    public void release() {
        synchronized (sLock) {
            stop();
            mReleased = true;
        }
        mDetector.release();
    }

    /**
     * The preview size, or null before the first start.
     */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /**
     * Renders a JPEG of the preview size: a grey scene with the box of the last seen face filled
     * in a light colour, delivered on the main looper after the shutter callback. Does nothing
     * when the camera source is not started.
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        final Size size;
        final Face face;
        synchronized (sLock) {
            if (sStarted != this) {
                return;
            }
            size = mPreviewSize;
            face = mLastFace;
        }

        int width = size.getWidth();
        int height = size.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(96, 96, 96));
        if (face != null) {
            PointF p = face.getPosition();
            int left = Math.max(0, (int) p.x);
            int top = Math.max(0, (int) p.y);
            int right = Math.min(width, (int) (p.x + face.getWidth()));
            int bottom = Math.min(height, (int) (p.y + face.getHeight()));
            if (right > left && bottom > top) {
                int[] box = new int[(right - left) * (bottom - top)];
                Arrays.fill(box, Color.rgb(224, 172, 140));
                bitmap.setPixels(box, 0, right - left, left, top, right - left, bottom - top);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        final byte[] data = out.toByteArray();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data);
                }
            }
        });
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final Detector<?> mDetector;
        private int mFacing = CAMERA_FACING_BACK;
        private int mWidth = 1024;
        private int mHeight = 768;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            mDetector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            mWidth = width;
            mHeight = height;
            return this;
        }

        /**
         * Frames come only when fed, so the rate is accepted and not used.
         */
        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            return this;
        }

        /**
         * There is no lens to focus, so this is accepted and not used.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(mDetector, mFacing, new Size(mWidth, mHeight));
        }
    }
}
