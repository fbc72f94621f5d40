/*
 * Decodes a GIF into a Movie and draws its frames itself, stretched to the view; if that decode
 * fails, the file is decoded as a bitmap and handed to the normal ImageView drawing. While
 * playing, the frame time is the uptime elapsed since play(), wrapped by the GIF's duration, and
 * each draw schedules the next one. stopAll reaches every live instance through a shared weak set,
 * so stopped views fall back to the first frame.
 */
package com.jalvarel.rdservice.ui.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows a GIF file and plays its animation. Where the platform cannot decode the animation, the
 * first frame is shown as a still image.
 */
@SuppressWarnings("deprecation")
public class GifImageView extends ImageView {
    /**
     * Weak keys let a view be collected without being removed; iterating the synchronized wrapper
     * still needs its lock, as stopAll takes.
     */
    private static final Set<GifImageView> views = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GifImageView, Boolean>()));

    private Movie movie;
    private long startTime;
    private boolean playing;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing needs a software layer on a hardware-accelerated view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        views.add(this);
    }

    public void setFile(File file) {
        movie = Movie.decodeFile(file.getAbsolutePath());
        // A zero width counts as a failed decode, so movie is cleared and onDraw takes the plain
        // ImageView path.
        if (movie == null || movie.width() <= 0) {
            movie = null;
            setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
        invalidate();
    }

    public void play() {
        playing = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public static void stopAll() {
        synchronized (views) {
            for (GifImageView view : views) {
                view.playing = false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }

        // A zero duration would make the modulo below divide by zero, so one second is used
        // instead. For example, 2500 ms after play() with a 1000 ms GIF gives time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(playing ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        // The aspect ratio is not kept: a 100 x 50 GIF in a 300 x 300 view is scaled by 3 and 6.
        canvas.scale(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        movie.draw(canvas, 0, 0);

        // After stopAll clears the flag, the already posted redraw shows frame 0 and posts no
        // further frame.
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
