package com.jalvarel.rdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.Face;
import com.jalvarel.rdservice.ui.RDServiceCaptureActivity;
import com.jalvarel.rdservice.ui.face.RDServiceCaptureFaceActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * CAPTURE with pCount="1": the capture screen opens the face screen, whose liveness check asks for
 * two factors drawn at random; the test plays the person in front of the camera by following the
 * prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest extends AppTestSupport {
    static final String OPTIONS = InfoCaptureTest.OPTIONS.replace("pCount=\"0\"", "pCount=\"1\"");
    /** The prompt asking for each factor, and the prompt asking for its absence. */
    static final Map<String, String> ABSENCE = Map.of("Close eyes", "Open eyes", "Smile", "Stop smiling",
            "Tilt head left", "Keep head straight", "Tilt head right", "Keep head straight");

    private RDServiceCaptureActivity capture;
    private Intent faceIntent;

    @Test
    public void livenessFollowedGivesPidDataWithTheFace() throws Exception {
        RDServiceCaptureFaceActivity face = openFaceScreen();

        List<String> prompts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            CameraSource.feedFrame(frameFor(prompt(face)));
            prompts.add(prompt(face));
        }
        waitFor("the picture", face::isFinishing);

        // 3 frames for the face to count, then absent, present, absent for each of two factors
        assertEquals(Arrays.asList("", "", ""), prompts.subList(0, 3));
        assertEquals(prompts.get(3), ABSENCE.get(prompts.get(4)));
        assertEquals(prompts.get(3), prompts.get(5));
        assertEquals(prompts.get(6), ABSENCE.get(prompts.get(7)));
        assertEquals(prompts.get(6), prompts.get(8));
        assertNotEquals(prompts.get(4), prompts.get(7));
        assertEquals("Success!", prompts.get(9));

        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
        byte[] record = Base64.getMimeDecoder().decode(shadowOf(face).getResultIntent().getStringExtra("FaceData"));
        assertEquals("FAC\0", new String(record, 0, 4, StandardCharsets.ISO_8859_1));

        String pidData = answer(face);
        System.out.println(pidData);
        assertTrue(pidData.contains("errCode=\"0\""));
        assertTrue(pidData.contains("pCount=\"1\""));
        String pid = new String(Base64.getDecoder().decode(find("<Data type=\"X\">([^<]*)</Data>", pidData)), StandardCharsets.UTF_8);
        assertArrayEquals(record, Base64.getDecoder().decode(find("<Bio [^>]*posh=\"FACE\"[^>]*>([^<]*)</Bio>", pid)));
    }

    @Test
    public void abortAnswersError730() throws Exception {
        RDServiceCaptureFaceActivity face = openFaceScreen();

        View abort = face.findViewById(R.id.btnAbort);
        Rect shown = new Rect();
        assertTrue("Abort lies inside the window", abort.getGlobalVisibleRect(shown)
                && shown.width() == abort.getWidth() && shown.height() == abort.getHeight());
        abort.performClick();

        assertTrue(face.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face).getResultCode());
        assertTrue(answer(face).contains("errCode=\"730\""));
    }

    @Test
    public void factorsGoAbsentPresentAbsentAndALostFaceStartsAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RDServiceCaptureFaceActivity face = track(Robolectric.buildActivity(RDServiceCaptureFaceActivity.class,
                new Intent(app, RDServiceCaptureFaceActivity.class)).setup()).get();

        // The eyes come first often enough: a lost face draws the factors again
        String first = findFace(face);
        for (int i = 0; i < 60 && !first.equals("Open eyes"); i++) {
            loseFace(face);
            first = findFace(face);
        }
        assertEquals("Open eyes", first);
        assertEquals(33, progress(face));

        // both eyes open first, then both closed, then both open; nothing else moves on
        feed(face, eyes(0.1f, 0.1f), "Open eyes");
        feed(face, eyes(0.9f, 0.9f), "Close eyes");
        feed(face, eyes(0.9f, 0.9f), "Close eyes");
        feed(face, eyes(0.9f, 0.1f), "Close eyes");
        feed(face, eyes(0.1f, 0.1f), "Open eyes");
        feed(face, eyes(0.1f, 0.1f), "Open eyes");
        feed(face, eyes(0.1f, 0.9f), "Open eyes");
        assertEquals(33, progress(face));
        CameraSource.feedFrame(eyes(0.9f, 0.9f));
        assertEquals(66, progress(face));
        assertTrue(ABSENCE.containsValue(prompt(face)));

        // losing the face in the second factor starts again from the first, newly drawn
        loseFace(face);
        assertTrue(ABSENCE.containsValue(findFace(face)));
        assertEquals(33, progress(face));
    }

    /** A test that fails before answering still lets the waiting capture end. */
    @After
    public void answerTheCaptureLeftWaiting() {
        if (faceIntent != null && !capture.isFinishing()) {
            shadowOf(capture).receiveResult(faceIntent, Activity.RESULT_CANCELED, new Intent());
        }
    }

    /** Sends CAPTURE and plays the system starting the face screen the capture screen asks for. */
    private RDServiceCaptureFaceActivity openFaceScreen() throws Exception {
        startWithSensor();
        Intent intent = resolve("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", OPTIONS);
        capture = track(Robolectric.buildActivity(RDServiceCaptureActivity.class, intent).setup()).get();
        waitFor("the face screen", () -> shadowOf(capture).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(capture).peekNextStartedActivityForResult();
        assertEquals(4900, started.requestCode);
        faceIntent = started.intent;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RDServiceCaptureFaceActivity face = track(Robolectric.buildActivity(RDServiceCaptureFaceActivity.class, faceIntent).setup()).get();
        assertFalse("the capture screen waits", capture.isFinishing());
        return face;
    }

    /** Hands the face screen's result back to the capture screen and returns its PID_DATA. */
    private String answer(Activity face) {
        shadowOf(capture).receiveResult(faceIntent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        waitFor("PID_DATA", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent().getStringExtra("PID_DATA");
    }

    /** Shows a face until it counts and returns the first prompt. */
    private static String findFace(Activity face) {
        for (int i = 0; i < 4; i++) {
            CameraSource.feedFrame(frameFor(""));
        }
        return prompt(face);
    }

    private static void feed(Activity face, Face frame, String expected) {
        CameraSource.feedFrame(frame);
        assertEquals(expected, prompt(face));
    }

    /** The face leaves the camera: one frame without it is passed over, the next one tells. */
    private static void loseFace(Activity face) {
        String before = prompt(face);
        CameraSource.feedFrame();
        assertEquals(before, prompt(face));
        CameraSource.feedFrame();
        assertEquals("Focus on face", prompt(face));
        assertEquals(0, progress(face));
    }

    /** What a person does on the prompt: a face with eyes open, not smiling and straight, but for what is asked. */
    static Face frameFor(String prompt) {
        float eyes = prompt.equals("Close eyes") ? 0.1f : 0.9f;
        float smile = prompt.equals("Smile") ? 0.9f : 0.1f;
        float tilt = prompt.equals("Tilt head left") ? -20 : prompt.equals("Tilt head right") ? 20 : 0;
        return new Face(1, new PointF(200, 120), 240, 240, 0, tilt, eyes, eyes, smile);
    }

    static Face eyes(float left, float right) {
        return new Face(1, new PointF(200, 120), 240, 240, 0, 0, left, right, 0.1f);
    }

    static String prompt(Activity face) {
        return StartTest.text(face, R.id.textView);
    }

    static int progress(Activity face) {
        return ((ProgressBar) face.findViewById(R.id.progressBar)).getProgress();
    }

    static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }
}
