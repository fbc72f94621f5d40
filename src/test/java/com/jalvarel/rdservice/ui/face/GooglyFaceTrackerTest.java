package com.jalvarel.rdservice.ui.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tracker turns the detector's probabilities and angles into flags with hysteresis: a flag
 * is raised at the upper threshold and dropped only below the lower one.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglyFaceTrackerTest {
    private final List<FaceState> reported = new ArrayList<>();
    private final GooglyFaceTracker tracker = new GooglyFaceTracker(reported::add, new GraphicOverlay(RuntimeEnvironment.getApplication(), null));

    @Test
    public void flagsRiseAndFallAtTheirOwnThresholdsAndALostFaceStartsAgain() {
        // eulerZ, left eye, right eye, smile -> left open, right open, smiling, tilted left, tilted right
        float[][] frames = {
                { 14, 0.5f, 0.39f, 0.79f }, { 15, 0.39f, 0.59f, 0.8f }, { 10, 0.6f, 0.6f, 0.4f },
                { 9.9f, -1, -1, -1 }, { -15, 0.3f, 0.3f, 0.39f }, { -10, -1, -1, -1 }, { -9.9f, 0.5f, 0.5f, 0.5f } };
        String[] expected = { "10000", "00101", "11101", "11100", "00010", "00010", "00000" };

        assertEquals("a face counts from its 4th update", 0, update(3, 0, 0.9f, 0.9f, 0.1f));
        for (int i = 0; i < frames.length; i++) {
            assertEquals("frame " + i, 1, update(1, frames[i][0], frames[i][1], frames[i][2], frames[i][3]));
            assertEquals("frame " + i, expected[i], flags(reported.get(reported.size() - 1)));
        }
        assertEquals(new Rect(200, 120, 440, 360), reported.get(0).getRect());

        // a face lost and found again counts anew, from open eyes, no smile and a straight head
        update(1, -20, 0.1f, 0.1f, 0.9f);
        assertEquals("00110", flags(reported.get(reported.size() - 1)));
        tracker.onMissing(null);
        reported.clear();
        assertEquals(0, update(3, -12, 0.5f, 0.5f, 0.5f));
        assertEquals(1, update(1, -12, 0.5f, 0.5f, 0.5f));
        assertEquals("11000", flags(reported.get(0)));
    }

    /** Gives the tracker the same face count times and returns how many states it reported. */
    private int update(int count, float eulerZ, float left, float right, float smile) {
        int before = reported.size();
        for (int i = 0; i < count; i++) {
            tracker.onUpdate(null, new Face(1, new PointF(200, 120), 240, 240, 0, eulerZ, left, right, smile));
        }
        assertTrue(reported.stream().allMatch(state -> state.getRect() != null));
        return reported.size() - before;
    }

    private static String flags(FaceState state) {
        boolean[] flags = { state.getIsLeftEyeOpen(), state.getIsRightEyeOpen(), state.getIsSmiling(), state.getIsTiltedLeft(), state.getIsTiltedRight() };
        StringBuilder text = new StringBuilder();
        for (boolean flag : flags) {
            text.append(flag ? '1' : '0');
        }
        return text.toString();
    }
}
