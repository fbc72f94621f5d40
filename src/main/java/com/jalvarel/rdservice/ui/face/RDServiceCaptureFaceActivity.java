/*
 * Runs a two-step face liveness check over a live camera preview and returns one captured face
 * image to the caller. Face-state updates reaching onFaceStateUpdate are moved to the UI thread
 * and fed to processEvent, which walks START, FIRST_FACTOR, SECOND_FACTOR and DONE. Each factor
 * step is a randomly chosen FactorStateMachine that wants the trait absent, then present, then
 * absent again. On DONE a picture is taken, turned upright, scaled, compressed, converted and sent
 * Base64-encoded through sendResultAndFinish. A once-a-second timer thread reads lastFaceState and
 * cancels the capture after 20 seconds with no face. The resultSent flag lets only the first
 * result finish the activity.
 */
package com.jalvarel.rdservice.ui.face;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.logs.Log4jHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class RDServiceCaptureFaceActivity extends AppCompatActivity implements IFaceStateUpdateEvent {

    /**
     * Intent extra key for the result: a Base64 string of the image, or an empty string when
     * nothing was captured.
     */
    public static final String EXTRA = "FaceData";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Maps display rotation to degrees: ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180 to 270
     * and ROTATION_270 to 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    private CameraSourcePreview mCameraPreview;
    private GraphicOverlay mGraphicOverlay;
    private CameraSource mCameraSource = null;

    /**
     * Deadline in epoch milliseconds. The timer thread and createCameraSource both write it, so it
     * is volatile.
     */
    private volatile long timeout;
    /**
     * One Timer for the activity's life. Once cancelled, it runs no more tasks.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private Logger logger =
            Log4jHelper.getLogger(RDServiceCaptureFaceActivity.class);

    private ImageButton btnFlipCam = null;
    private ImageButton btnAbortProc = null;

    /**
     * Replaced in onCreate by the value saved under the "Camera" preference. The flip button
     * toggles it.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    private EventBus eventBus;

    /**
     * Only logs on the calling thread. The state change is posted to the UI thread, so the state
     * machines, progress bar, text view and media player are touched from one thread only.
     */
    @Override
    public void onFaceStateUpdate(@NotNull FaceState faceState) {
        Log.d("FaceUpdate",
                String.format("onFaceStateUpdate: face detected: %s, " +
                        "left eye: %s, right eye:%s, smiling:%s, tilt left:%s, tilt right:%s",
                        faceState.getRect() != null ? "YES":"NO ",
                        faceState.getIsLeftEyeOpen() ? "YES":"NO ",
                        faceState.getIsRightEyeOpen() ? "YES":"NO ",
                        faceState.getIsSmiling() ? "YES":"NO ",
                        faceState.getIsTiltedLeft() ? "YES":"NO ",
                        faceState.getIsTiltedRight() ? "YES":"NO "));
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastFaceState = faceState;
                processEvent(faceState);
            }
        });
    }

    /**
     * Instruction shown and spoken to the user. NONE clears the text and plays no sound.
     */
    private enum Prompt {
        NONE,
        WAITING_FOR_FACE,
        OPEN_EYES,
        CLOSE_EYES,
        SMILE,
        STOP_SMILING,
        TILT_HEAD_RIGHT,
        TILT_HEAD_LEFT,
        KEEP_HEAD_STRAIGHT,
        SUCCESS,
    }

    /**
     * Outer progress: waiting for a face, then two factor checks, then the capture.
     */
    private enum State {
        START,
        FIRST_FACTOR,
        SECOND_FACTOR,
        DONE
    }

    /**
     * Per-factor progress. FACTOR_ABSENT means the trait was first seen absent, and FACTOR_PRESENT
     * means it then appeared.
     */
    private enum FactorState {
        START,
        FACTOR_ABSENT,
        FACTOR_PRESENT,
        DONE,
    }

    private MediaPlayer mediaPlayer = null;
    /**
     * Last prompt shown, so showPrompt can skip repeats and a prompt's audio plays once, not on
     * every frame.
     */
    private Prompt lastPrompt = Prompt.NONE;
    /**
     * Set once a result has been sent. Later calls to sendResultAndFinish from the timer, the
     * abort button or the picture callback then do nothing.
     */
    private boolean resultSent = false;
    private State state = State.START;

    /**
     * Written on the UI thread and read by the timer thread to tell if a face is in view. It
     * starts as an empty FaceState so the timer never reads null.
     */
    @NotNull
    private volatile FaceState lastFaceState = new FaceState();

    /**
     * Both are null while in START and are created on entry to their state. The second is chosen
     * to be a different kind from the first.
     */
    private FactorStateMachine factorStateMachine1 = null;
    private FactorStateMachine factorStateMachine2 = null;

    /**
     * Checks one facial trait through three changes: absent, present, absent again. A user must
     * follow the prompts in order, so a fixed trait in one pose cannot pass. Subclasses only say
     * whether the trait is present or absent in a frame.
     */
    protected abstract class FactorStateMachine {
        private FactorState factorState;
        private Prompt prompt;

        protected Prompt promptRequestingFactorPresence;
        protected Prompt promptRequestingFactorAbsence;

        protected FactorStateMachine(Prompt requestPresence, Prompt requestAbsence) {
            promptRequestingFactorPresence = requestPresence;
            promptRequestingFactorAbsence = requestAbsence;
            // The first prompt asks for the trait's absence. For example, the smile machine first
            // shows "Stop smiling" until a frame without a smile arrives.
            prompt = promptRequestingFactorAbsence;
            factorState = FactorState.START;
        }

        public Prompt getPrompt() {
            return prompt;
        }

        /**
         * Returns true when the frame shows the trait present (detectFactorPresence true) or
         * absent (false). It is not comparing against the previous frame.
         */
        protected abstract boolean factorChangeDetected(FaceState faceState, boolean detectFactorPresence);

        /**
         * Moves at most one state per frame and returns true only once DONE is reached. It keeps
         * returning true after that. Null frames leave the state unchanged.
         */
        public boolean processEvent(FaceState faceState) {
            boolean result = false;

            switch (factorState) {
                case START:
                    if (faceState != null) {
                        if (factorChangeDetected(faceState, false)) {
                            factorState = FactorState.FACTOR_ABSENT;
                            prompt = promptRequestingFactorPresence;
                        }
                    }
                    break;
                case FACTOR_ABSENT:
                    if (faceState != null) {
                        if (factorChangeDetected(faceState, true)) {
                            factorState = FactorState.FACTOR_PRESENT;
                            prompt = promptRequestingFactorAbsence;
                        }
                    }
                    break;
                case FACTOR_PRESENT:
                    if (faceState != null) {
                        if (factorChangeDetected(faceState, false)) {
                            factorState = FactorState.DONE;
                            result = true;
                            prompt = Prompt.NONE;
                        }
                    }
                    break;
                case DONE:
                    result = true;
                    prompt = Prompt.NONE;
                    break;
            }
            return result;
        }
    }

    protected class EyeFactorStateMachine extends FactorStateMachine {
        EyeFactorStateMachine() {
            // Presence here means both eyes closed. The sequence is eyes open, then both closed,
            // then both open again.
            super(Prompt.CLOSE_EYES, Prompt.OPEN_EYES);
        }

        @Override
        protected boolean factorChangeDetected(FaceState faceState, boolean detectFactorPresence) {
            // Presence is true only when neither eye reads open, and absence only when both read
            // open. A single open eye matches neither, so the state waits.
            boolean res = true;
            if (detectFactorPresence) {
                if (faceState.getIsLeftEyeOpen() || faceState.getIsRightEyeOpen())
                    res = false;
            } else {
                if (!faceState.getIsLeftEyeOpen() || !faceState.getIsRightEyeOpen())
                    res = false;
            }
            return res;
        }
    }

    protected class SmileFactorStateMachine extends FactorStateMachine {
        SmileFactorStateMachine() {
            super(Prompt.SMILE, Prompt.STOP_SMILING);

        }

        @Override
        protected boolean factorChangeDetected(FaceState faceState, boolean detectFactorPresence) {
            return detectFactorPresence ? faceState.getIsSmiling() : !faceState.getIsSmiling();
        }
    }

    protected class TiltLeftFactorStateMachine extends FactorStateMachine {
        TiltLeftFactorStateMachine() {
            super(Prompt.TILT_HEAD_LEFT, Prompt.KEEP_HEAD_STRAIGHT);
        }

        @Override
        protected boolean factorChangeDetected(FaceState faceState, boolean detectFactorPresence) {
            return detectFactorPresence ? faceState.getIsTiltedLeft() : !faceState.getIsTiltedLeft();
        }
    }

    protected class TiltRightFactorStateMachine extends FactorStateMachine {
        TiltRightFactorStateMachine() {
            // Both tilt machines share KEEP_HEAD_STRAIGHT as the absence prompt, so the user
            // starts and ends with a straight head.
            super(Prompt.TILT_HEAD_RIGHT, Prompt.KEEP_HEAD_STRAIGHT);
        }

        @Override
        protected boolean factorChangeDetected(FaceState faceState, boolean detectFactorPresence) {
            return detectFactorPresence ? faceState.getIsTiltedRight() : !faceState.getIsTiltedRight();
        }
    }

    /**
     * Draws a number from 0 to 99: below 15 gives tilt left (15%), 15 to 29 tilt right (15%), 30
     * to 64 eyes (35%), and 65 to 99 smile (35%). A draw of the same class as previousFactor is
     * thrown away and redrawn, so the two factors always differ. For example, after an eye factor,
     * a draw of 40 is rejected and the loop tries again.
     */
    private FactorStateMachine chooseRandomFactor(FactorStateMachine previousFactor) {
        Random r = new Random();
        FactorStateMachine fsm = null;
        while (fsm == null) {
            int randomInt = r.nextInt(100);
            if (randomInt < 15)
                fsm = new TiltLeftFactorStateMachine();
            else if (randomInt < 30)
                fsm = new TiltRightFactorStateMachine();
            else if (randomInt < 65)
                fsm = new EyeFactorStateMachine();
            else
                fsm = new SmileFactorStateMachine();

            if (previousFactor != null && previousFactor.getClass() == fsm.getClass())
                fsm = null;
        }
        return fsm;
    }

    /**
     * Steps the outer state for one frame, makes any factor machine the new state needs, then sets
     * progress (0, 33, 66 or 100) and the prompt from the resulting state.
     */
    private void processEvent(FaceState faceState) {
        int progress = 0;

        Prompt prompt = Prompt.NONE;

        // Any frame without a face rect sends the flow back to START. The next frame with a face
        // then drops both factor machines and begins again with a new random first factor.
        if (faceState == null || faceState.getRect() == null) {
            state = State.START;
        } else {
            switch (state) {
                case START:
                    if (faceState.getRect() != null) {
                        state = State.FIRST_FACTOR;
                    }
                    factorStateMachine1 = null;
                    factorStateMachine2 = null;
                    break;
                case FIRST_FACTOR:
                     // factorStateMachine1 is non-null here because it is made in the same call
                     // that enters FIRST_FACTOR.
                     if (factorStateMachine1.processEvent(faceState))
                        state = State.SECOND_FACTOR;
                    break;
                case SECOND_FACTOR:
                    if (factorStateMachine2.processEvent(faceState)) {
                        // The capture runs asynchronously. State moves to DONE at once, so later
                        // frames no longer feed the second factor.
                        takePictureAndExit();
                        state = State.DONE;
                    }
                    break;
            }
        }

        // These checks run after the switch so that a machine exists before the prompt switch
        // below calls getPrompt on it.
        if (state == State.FIRST_FACTOR && factorStateMachine1 == null)
            factorStateMachine1 = chooseRandomFactor(null);

        if (state == State.SECOND_FACTOR && factorStateMachine2 == null)
            factorStateMachine2 = chooseRandomFactor(factorStateMachine1);

        switch (state) {
            case START:
                progress = 0;
                prompt = Prompt.WAITING_FOR_FACE;
                break;
            case FIRST_FACTOR:
                progress = 33;
                prompt = factorStateMachine1.getPrompt();
                break;
            case SECOND_FACTOR:
                progress = 66;
                prompt = factorStateMachine2.getPrompt();
                break;
            case DONE:
                progress = 100;
                prompt = Prompt.SUCCESS;
                break;
        }
        progressBar.setProgress(progress);
        showPrompt(prompt);
    }

    private ProgressBar progressBar;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before any view or camera setup.
        Injector.inject(this);

        eventBus = EventBus.getDefault();

        // The dialog theme and dim amount make the activity appear as a dimmed overlay at position
        // 0,0 with an empty window title.
        setTheme(R.style.face_capture_dialog);
        setContentView(R.layout.activity_face_capture);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.3f;
        params.x = 0;
        params.y = 0;
        params.setTitle("");
        getWindow().setAttributes(params);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Restores the camera chosen by the last flip. The back camera is used when nothing is
        // stored.
        cameraFacing = sharedPrefs.getInt("Camera", Camera.CameraInfo.CAMERA_FACING_BACK);

        mCameraPreview = findViewById(R.id.texture);
        mGraphicOverlay = findViewById(R.id.dwgOverlay);
        btnFlipCam = findViewById(R.id.btnFlip);
        btnAbortProc = findViewById(R.id.btnAbort);
        CustomView customView = this.findViewById(R.id.faceOverlay);

        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.textView);

        // The face overlay view is hidden and set to draw on top with a transparent surface
        // format.
        customView.setVisibility(View.INVISIBLE);
        customView.setZOrderOnTop(true);
        customView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // check for camera permission
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without permission, the camera source is created later in onRequestPermissionsResult
        // once access is granted.
        if (rc == PackageManager.PERMISSION_GRANTED)
            createCameraSource();
        else
            requestCameraPermission();

        // Saves the new facing to preferences, then rebuilds the camera source and face detector
        // rather than reusing them, because the detector's minimum face size depends on the
        // facing. createCameraSource also resets the face timeout. Errors are only printed.
        btnFlipCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putInt("Camera", cameraFacing);
                    editor.apply();

                    if (mCameraSource != null) {
                        mCameraSource.release();
                        mCameraSource = null;
                    }

                    createCameraSource();
                    startCameraSource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Aborting sends a null result, which returns RESULT_CANCELED with an empty extra.
        btnAbortProc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResultAndFinish(null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Lifecycle callbacks already run on the UI thread, so runOnUiThread runs these bodies at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    mCameraPreview.stop();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mCameraSource may still be null here if permission has not been granted.
                // startCameraSource then only checks play services.
                startCameraSource();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stop and release are guarded separately, so a failing stop still lets release
                // run.
                if (mCameraSource != null) {
                    try {
                        mCameraSource.stop();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        mCameraSource.release();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    mCameraSource = null;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                timer.cancel();
            }
        });
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial, or an interrupted request that yields an empty array, ends the activity with a
        // cancelled result.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Face authentication cannot be functional without access to the camera", Toast.LENGTH_LONG).show();
                sendResultAndFinish(null);
                return;
            }
            createCameraSource();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @NonNull
    private FaceDetector createFaceDetector(Context context) {
        // The front camera requires a larger minimum face size, 0.35 of the image width versus
        // 0.15.
        boolean isFrontFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A face detector is created to detect faces
        FaceDetector detector = new FaceDetector.Builder(context)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setTrackingEnabled(true)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setMinFaceSize((isFrontFacing ? 0.35f : 0.15f))
                .build();

        // Faces go through LargestFaceFocusingProcessor, which feeds the one tracked face to
        // GooglyFaceTracker drawing on mGraphicOverlay.
        Tracker<Face> tracker = new GooglyFaceTracker(this, mGraphicOverlay);
        Detector.Processor<Face> processor = new LargestFaceFocusingProcessor.Builder(detector, tracker).build();
        detector.setProcessor(processor);

        if (!detector.isOperational()) {
            // Note: The first time that an app using face api is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Toast.makeText(this, "Face detector dependencies are not yet available.", Toast.LENGTH_LONG).show();

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver only returns the current sticky broadcast for the filter. A
            // non-null intent means the device-storage-low broadcast is active.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            // Both branches return the detector even when it is not operational, so the preview
            // still runs but no faces are reported.
            if (hasLowStorage) {
                Toast.makeText(this, "Low storage", Toast.LENGTH_LONG).show();
                return detector;
            }
        }
        return detector;
    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        // You can use your own settings for CameraSource
        FaceDetector detector = createFaceDetector(context);

        // The preview size and frame rate are requests; the camera may pick the nearest supported
        // values.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setFacing(cameraFacing)
                .setRequestedPreviewSize(640, 480)
                .setRequestedFps(60.0f)
                .setAutoFocusEnabled(true)
                .build();
        // Every new camera source restarts the 20-second no-face deadline and schedules another
        // timer task.
        timeout = 0;
        startCameraTimer();
    }

    private void startCameraSource() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The play-services error dialog is shown, but the code still goes on to start the
        // preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mCameraPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                showToast("Unable to start camera source.");
                mCameraSource.release();
                mCameraSource = null;
            }
        }

    }

    private void startCameraTimer() {
        try {
            // The deadline is pushed 20 seconds ahead on each tick that sees a face. For example,
            // if a face is last seen on the tick at 5000 ms, timeout becomes 25000, and the first
            // face-less tick after 25000 cancels the timer and sends a null result.
            timeout = System.currentTimeMillis() + 20000;

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Prepares a Looper for the timer thread only if it has none, since
                    // Looper.prepare fails when one already exists.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    long currenttime = System.currentTimeMillis();
                    if (lastFaceState.getRect() != null)
                        timeout = System.currentTimeMillis() + 20000;
                    else if (currenttime > timeout) {
                        timer.cancel();
                        sendResultAndFinish(null);
                    }
                }
            };
            // Runs at once and then every 1000 ms on the Timer's own background thread.
            timer.schedule(timerTask, 0, 1000);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }


    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the requesting of the camera permission.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Audio and text change only when the prompt differs from the last one. This matters because
     * processEvent runs for every face update.
     */
    private void showPrompt(Prompt prompt) {
        if (prompt != lastPrompt) {
            lastPrompt = prompt;
            playAudioForPrompt(prompt);
            textView.setText(getStringForPrompt(prompt));
        }
    }

    private String getStringForPrompt(Prompt prompt) {
        String s;
        switch (prompt) {
            case NONE:
                s = "";
                break;
            case WAITING_FOR_FACE:
                s = "Focus on face";
                break;
            case OPEN_EYES:
                s = "Open eyes";
                break;
            case CLOSE_EYES:
                s = "Close eyes";
                break;
            case SMILE:
                s = "Smile";
                break;
            case STOP_SMILING:
                s = "Stop smiling";
                break;
            case TILT_HEAD_RIGHT:
                s = "Tilt head right";
                break;
            case TILT_HEAD_LEFT:
                s = "Tilt head left";
                break;
            case KEEP_HEAD_STRAIGHT:
                s = "Keep head straight";
                break;
            case SUCCESS:
                s = "Success!";
                break;
            default:
                s = "Undefined event";
                break;
        }
        return s;
    }

    /**
     * NONE maps to no clip (res stays 0), so clearing the prompt plays nothing. Any clip still
     * playing is reset and released before the new one starts, so a new prompt cuts off the old
     * audio.
     */
    private void playAudioForPrompt(Prompt prompt) {
        int res = 0;
        switch (prompt) {
            case WAITING_FOR_FACE:
                res = R.raw.waiting_for_face;
                break;
            case OPEN_EYES:
                res = R.raw.open_eyes;
                break;
            case CLOSE_EYES:
                res = R.raw.close_eyes;
                break;
            case SMILE:
                res = R.raw.smile;
                break;
            case STOP_SMILING:
                res = R.raw.stop_smiling;
                break;
            case TILT_HEAD_RIGHT:
                res = R.raw.tilt_head_right;
                break;
            case TILT_HEAD_LEFT:
                res = R.raw.tilt_head_left;
                break;
            case KEEP_HEAD_STRAIGHT:
                res = R.raw.keep_head_straight;
                break;
            case SUCCESS:
                res = R.raw.success;
                break;
        }

        if (res != 0) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                mediaPlayer = MediaPlayer.create(this, res);
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reads image orientation from an input stream
    private static int getExifOrientation(InputStream inputStream) {
        // Starts at 1, ExifInterface.ORIENTATION_NORMAL. It stays 1 when no matching tag is found
        // or reading fails.
        int orientation = 1;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            for (Directory directory : metadata.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    // Only Orientation tags described as "Right side, top" (90 degrees) or "Left
                    // side, bottom" (270 degrees) change the result. Any other orientation is
                    // treated as normal, and the last matching tag read wins.
                    if (tag.getTagName().equals("Orientation") && tag.getDescription().contains("Right side, top")) {
                        orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    } else if (tag.getTagName().equals("Orientation") && tag.getDescription().contains("Left side, bottom")) {
                        orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return orientation;
    }

    /**
     * Maps a rectangle in view pixels into crop_rect's coordinates through fractions of viewSize,
     * then clamps each edge into crop_rect. For example, a view 1000 wide, rect.left 250 and
     * crop_rect from 0 to 4000 give left_f 0.25 and left (int)(3999 * 0.25) = 999.
     */
    private Rect convertRectToCamera2(Rect crop_rect, Rect rect, Size viewSize) {
        double left_f = (double) rect.left/viewSize.getWidth();
        double top_f = (double) rect.top/viewSize.getHeight();
        double right_f = (double) rect.right/viewSize.getWidth();
        double bottom_f = (double) rect.bottom/viewSize.getHeight();

        // Scaling by size minus one keeps a fraction of 1.0 on the last pixel of the crop instead
        // of one past it.
        int left = (int) (crop_rect.left + (crop_rect.width()-1)*left_f);
        int right = (int) (crop_rect.left + (crop_rect.width()-1)*right_f);
        int top = (int) (crop_rect.top + (crop_rect.height()-1)*top_f);
        int bottom = (int) (crop_rect.top + (crop_rect.height()-1)*bottom_f);

        left = Math.max(left, crop_rect.left);
        right = Math.max(right, crop_rect.left);
        top = Math.max(top, crop_rect.top);
        bottom = Math.max(bottom, crop_rect.top);

        left = Math.min(left, crop_rect.right);
        right = Math.min(right, crop_rect.right);
        top = Math.min(top, crop_rect.bottom);
        bottom = Math.min(bottom, crop_rect.bottom);

        return new Rect(left, top, right, bottom);
    }

    private void takePictureAndExit() {
        // The image is handled inside the callback. Any exception there is only printed, so no
        // result is sent from this path.
        mCameraSource.takePicture(null, new CameraSource.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] bytes) {
                try {
                    // Get Exif orientation before adjusting the image
                    ByteArrayInputStream imagestream = new ByteArrayInputStream(bytes);
                    int orientation = getExifOrientation(imagestream);

                    // Convert to bitmap
                    Bitmap loadedImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // Adjust Exif orientation
                    Matrix rotateMatrix = new Matrix();
                    // getExifOrientation only yields normal, 90 or 270, but every EXIF orientation
                    // is handled here.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            rotateMatrix.setScale(-1.0f, 1.0f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateMatrix.setRotate(180.0f);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            rotateMatrix.setRotate(180.0f);
                            rotateMatrix.postScale(-1.0f, 1.0f);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            rotateMatrix.setRotate(90.0f);
                            rotateMatrix.postScale(-1.0f, 1.0f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateMatrix.setRotate(90.0f);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            rotateMatrix.setRotate(-90.0f);
                            rotateMatrix.postScale(-1.0f, 1.0f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateMatrix.setRotate(-90.0f);
                            break;
                        default:
                            break;
                    }

                    int[] compressionQualities = {80, 60, 35};
                    byte[] imageData = null;
                    // The first createBitmap makes a copy of the decoded image. The rotation is
                    // then applied with filtering enabled.
                    Bitmap outputBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                    outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), rotateMatrix, true);
                    Matrix matrix = new Matrix();
                    // Scales so the width is 480 and keeps the aspect ratio. For example, a
                    // 1080x1920 upright bitmap gets scale 0.444 and becomes about 480x853.
                    float scale = 480f / outputBitmap.getWidth();
                    matrix.postScale(scale, scale);
                    outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), matrix, true);
                    // Tries JPEG quality 80, then 60, then 35, and stops at the first result of
                    // 51200 bytes or less. If none fits, the quality-35 bytes are kept.
                    for (int quality : compressionQualities) {
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                        outputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
                        imageData = ostream.toByteArray();
                        if (imageData.length <= 51200)
                            break;
                    }

                    Log.d("Face", String.format("Image %dx%d, size %d, compressed %d", outputBitmap.getWidth(), outputBitmap.getHeight(), outputBitmap.getByteCount(), imageData.length));

                    // iso
                    // The JPEG bytes go through the ISO conversion before being returned.
                    imageData = new ImageTools().convertToISOImage(imageData);
                    sendResultAndFinish(imageData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * All ways out funnel here: abort, permission denial, timeout and the captured image. The body
     * runs on the UI thread, and only the first call has any effect.
     */
    private void sendResultAndFinish(final byte[] result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!resultSent) {
                    try {
                        String faceData = "";
                        // A null result leaves faceData empty. An empty string means
                        // RESULT_CANCELED, and any encoded bytes mean RESULT_OK.
                        if (result != null) {
                            faceData = Base64.encodeToString(result, Base64.DEFAULT);
                        }

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA, faceData);

                        int resultCode = RESULT_CANCELED;
                        if (faceData != null && !faceData.isEmpty()) {
                            resultCode = RESULT_OK;
                        }

                        // When the activity is embedded in a parent, the result is set on the
                        // parent instead.
                        if(getParent() == null) {
                            setResult(resultCode, intent);
                        } else {
                            getParent().setResult(resultCode, intent);
                        }

                        if(mCameraSource != null) {
                            mCameraSource.stop();
                            mCameraSource.release();
                            mCameraSource = null;
                        }
                        timer.cancel();
                    } catch (Exception ex) {
                        logger.info("RDServiceCaptureFaceActivity exception when sending result: " + ex.getMessage());
                        ex.printStackTrace();
                    showToast(ex.getMessage());
                    }
                    // finish is called even if building the result threw, and resultSent is set
                    // after it so later calls are ignored.
                    finish();
                    resultSent = true;
                }
            }
        });
    }
}
