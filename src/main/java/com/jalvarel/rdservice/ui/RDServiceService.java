/*
 * Runs as a long-lived Android foreground service that starts the device service behind rdService,
 * keeps it alive on a timer, and answers requests that arrive as Event objects on the shared
 * EventBus. Each request is handed to a fresh AsyncTask, and the task posts its result back to the
 * bus as another Event, usually carrying XML. Callbacks from rdService become notification text,
 * time-stamped entries in an in-memory event list, and a posted status snapshot. Face capture is
 * the one blocking path: the rdService callback thread waits on a lock and condition until a
 * CAPTURED_FACE event supplies the image or two minutes pass.
 */
package com.jalvarel.rdservice.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.entities.AdditionalInfo;
import com.jalvarel.rdservice.entities.DeviceEvent;
import com.jalvarel.rdservice.entities.DeviceInfo;
import com.jalvarel.rdservice.entities.KeepAliveInfo;
import com.jalvarel.rdservice.entities.PidData;
import com.jalvarel.rdservice.entities.RDServiceInfo;
import com.jalvarel.rdservice.entities.ReInitInfo;
import com.jalvarel.rdservice.entities.RotateKeysInfo;
import com.jalvarel.rdservice.entities.UpgradeInfo;
import com.jalvarel.rdservice.exceptions.RDServiceCaptureException;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.ITimeServer;
import com.jalvarel.rdservice.misc.JsonUtils;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.rdservice.misc.XmlUtils;
import com.jalvarel.rdservice.misc.collections.LimitedSizeList;
import com.jalvarel.rdservice.services.IRDService;
import com.jalvarel.rdservice.services.ISafetyNetService;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.rdservice.ui.entities.Event;
import com.jalvarel.rdservice.ui.entities.EventAction;
import com.jalvarel.rdservice.ui.entities.EventType;
import com.jalvarel.rdservice.ui.entities.ServiceStatus;
import com.jalvarel.rdservice.ui.helpers.ActivityHelper;
import com.jalvarel.rdservice.ui.helpers.UiHelper;
import com.jalvarel.uidai.NBUidaiCaptureFaceResponse;
import com.jalvarel.uidai.NBUidaiStatus;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceEvent;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceListener;
import com.jalvarel.uidai.event.NBUidaiEventEvent;
import com.jalvarel.uidai.event.NBUidaiEventListener;
import com.jalvarel.uidai.event.NBUidaiPreviewEvent;
import com.jalvarel.uidai.event.NBUidaiPreviewListener;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens to rdService for preview, device events and face-capture requests, and to the EventBus
 * for Event objects. The subscribe calls and the register call in onCreate connect both
 * directions.
 */
public class RDServiceService extends Service implements NBUidaiPreviewListener, NBUidaiEventListener, NBUidaiCaptureFaceListener {
    /**
     * The injected fields stay null when onCreate takes the expired branch, because
     * Injector.inject is then skipped; stop checks rdService for that reason.
     */
    @Inject
    private IAppSettings appSettings;
    @Inject
    private ITimeServer timeServer;
    @Inject
    private IRDService rdService;
    @Inject
    private ISafetyNetService safetyNetService;

    private Logger logger = Log4jHelper.getLogger(RDServiceService.class);
    private EventBus eventBus;
    private NotificationCompat.Builder notification;
    private Timer keepAliveTimer;
    /**
     * Holds time-stamped event texts. addEvent writes it and prepareStatus copies it, both
     * synchronized on this service, so a snapshot never sees an entry half added.
     */
    private List<String> eventList;
    /**
     * Set only by showAndBlockNotification; once true, showNotification ignores every later call
     * until onCreate runs again.
     */
    private boolean blockFurtherNotifications;
    private PowerManager.WakeLock wakeLock;

    /**
     * The four face-capture fields are read and written only while faceCaptureLock is held; the
     * condition lets captureFace sleep until processCaptureFaceResponse stores an answer.
     */
    private Lock faceCaptureLock = new ReentrantLock();
    private Condition faceCaptureCondition = faceCaptureLock.newCondition();
    /**
     * Null means no answer yet; captureFace clears it in its finally block, so each capture starts
     * with no stored answer.
     */
    private NBUidaiCaptureFaceResponse faceCaptureResponse = null;
    /**
     * True only inside captureFace's locked section, including its wait, since awaitNanos releases
     * the lock while waiting; answers arriving outside that window are logged and dropped.
     */
    private Boolean faceCaptureInProgress = false;

    @Override
    public void onCreate() {
        super.onCreate();
        this.blockFurtherNotifications = false;

        // On expiry the service stops at once with no injection, bus registration or notification,
        // which is why onDestroy and stop check their fields for null.
        if (ServiceConfig.isExpired()) {
            this.stopSelf();
        } else {
            Injector.inject(this);
            // Created with the argument 100; addEvent appends to it and prepareStatus reads it.
            this.eventList = new LimitedSizeList<>(100);

            this.eventBus = EventBus.getDefault();
            this.eventBus.register(this);

            // showNotification calls startForeground, so the service is in the foreground before
            // any initialization work starts.
            showNotification(getResources().getString(R.string.initializing), getResources().getString(R.string.initializing));

            // The wake lock is optional, chosen by app settings, and released in onDestroy.
            if (this.appSettings.getAcquireWakeLock()) {
                acquireWakeLock();
            }

            // The casts pick the subscribe overload for each listener interface, since this class
            // implements all three.
            this.rdService.subscribe((NBUidaiPreviewListener) this);
            this.rdService.subscribe((NBUidaiEventListener) this);
            this.rdService.subscribe((NBUidaiCaptureFaceListener) this);

            // start runs after the subscriptions, so any callback that initialize triggers already
            // finds this service subscribed.
            start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null intent on recreation is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; requests reach the service through the EventBus instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // eventBus is null when onCreate stopped on expiry, because registration never happened.
        if (this.eventBus != null) {
            this.eventBus.unregister(this);
        }

        releaseWakeLock();

        // stop cancels the keep-alive timer before terminating rdService, so the timer schedules
        // no further keep-alive once termination begins.
        stop();
    }

    /**
     * Receives every Event on the default bus, including ones this service posts itself, such as
     * STATUS or CAPTURE results, which match no branch and are ignored. With the library's default
     * thread mode it runs on the posting thread.
     */
    @Subscribe
    public void onEvent(Event event) {
        try {
            if (event.getAction() == EventAction.REQUEST_DEVICE_INFO){
                deviceInfo();
            } else if (event.getAction() == EventAction.REQUEST_CAPTURE) {
                capture(event.getMessage());
            } else if (event.getAction() == EventAction.REQUEST_STATUS) {
                sendStatus();
            } else if (event.getAction() == EventAction.REQUEST_KEEP_ALIVE) {
                keepAlive();
            } else if (event.getAction() == EventAction.REQUEST_RE_REGISTER) {
                reInit();
            } else if (event.getAction() == EventAction.REQUEST_ROTATE_KEYS) {
                rotateKeys();
            } else if (event.getAction() == EventAction.REQUEST_SERVICE_RESTART) {
                // Restart depends on start: it initializes again and restarts the timer only when
                // rdService reports NOT_INITIALIZED after terminate.
                stop();
                start();
            } else if (event.getAction() == EventAction.CAPTURED_FACE) {
                // A null or empty message yields status 730 with no data in
                // processCaptureFaceResponse; otherwise the message is decoded as Base64.
                processCaptureFaceResponse(event.getMessage());
            }
        } catch (Throwable tw) {
            // Every failure is only logged, so an exception from a request never propagates back
            // to the code that posted it.
            this.logger.error(tw.getMessage(), tw);
        }
    }

    /**
     * Maps each rdService event to a ticker and status text. A non-null status is appended to the
     * event list unless registerEvent is cleared, a notification appears only when both texts are
     * set, and any set text triggers a fresh status post. SERVICE_SYNC_TIME and unlisted types
     * leave both null, so they produce none of these.
     */
    @Override
    public void event(NBUidaiEventEvent event) {
        try {
            String ticker = null;
            String status = null;
            // Clearing this keeps a message out of the event list while still showing it; only
            // SERVICE_STATUS_CHANGED does so.
            boolean registerEvent = true;
            boolean launchActivity = false;

            switch (event.getEventType()) {
                case DEVICE_ADDED:
                    ticker = getResources().getString(R.string.event_device_added_ticker);
                    status = String.format(
                            getResources().getString(R.string.event_device_added_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    logger.info(String.format("NEXT Biometrics device connected (serial number: %s)", JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()));
                    // Connecting a device triggers an immediate keep-alive and an attestation
                    // check on top of the timer; both run as background tasks.
                    keepAlive();
                    safetyNetCheck();
                    break;

                case DEVICE_REMOVED:
                    ticker = getResources().getString(R.string.event_device_removed_ticker);
                    status = String.format(
                            getResources().getString(R.string.event_device_removed_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    break;

                case DEVICE_REGISTRATION_START:
                    ticker = getResources().getString(R.string.device_registration_start_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_registration_start_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    break;

                case DEVICE_ROTATION_KEYS_START:
                    ticker = getResources().getString(R.string.device_rotation_keys_start_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_rotation_keys_start_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    break;

                case DEVICE_REGISTRATION_FINISH:
                    ticker = getResources().getString(R.string.device_registration_finish_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_registration_finish_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    break;

                case DEVICE_ROTATION_KEYS_FINISH:
                    ticker = getResources().getString(R.string.device_rotation_keys_finish_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_rotation_keys_finish_status)
                            , JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails()).getSerialNumber()
                    );
                    break;

                case DEVICE_REGISTRATION_ERROR: {
                    // The error cases pass the error text before the serial number, so their
                    // format strings take two arguments in that order.
                    DeviceEvent deviceEvent = JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails());
                    ticker = getResources().getString(R.string.device_registration_error_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_registration_error_status)
                            , deviceEvent.getError(), deviceEvent.getSerialNumber()
                    );
                    break;
                }

                case DEVICE_ROTATION_KEYS_ERROR: {
                    DeviceEvent deviceEvent = JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails());
                    ticker = getResources().getString(R.string.device_rotation_keys_error_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_rotation_keys_error_status)
                            , deviceEvent.getError(), deviceEvent.getSerialNumber()
                    );
                }
                break;

                case DEVICE_VALIDATION_ERROR: {
                    DeviceEvent deviceEvent = JsonUtils.deserialize(DeviceEvent.class, event.getEventDetails());
                    ticker = getResources().getString(R.string.device_validation_error_ticker);
                    status = String.format(
                            getResources().getString(R.string.device_validation_error_status)
                            , deviceEvent.getError(), deviceEvent.getSerialNumber()
                    );
                }
                break;

                case SERVICE_SYNC_TIME:
                    // No text is set, so this event alone adds no list entry, notification or
                    // status post; SyncTimeTask posts its own SHOW_INFO event when the clock gap
                    // is large.
                    syncTime();
                    break;

                case SERVICE_DESTROY:
                    // Destroy and upgrade both set launchActivity, so MainActivity is started
                    // after the switch, and each also posts a bus event with the same ticker and
                    // status.
                    launchActivity = true;
                    ticker = getResources().getString(R.string.service_destroy_ticker);
                    status = String.format(
                            getResources().getString(R.string.service_destroy_status)
                            , getResources().getString(R.string.app_name)
                    );
                    this.eventBus.post(new Event(
                            EventType.INFORMATION
                            , EventAction.UNINSTALL
                            , ticker
                            , status
                    ));
                    break;

                case SERVICE_UPGRADE: {
                    launchActivity = true;
                    UpgradeInfo upgradeInfo = JsonUtils.deserialize(UpgradeInfo.class, event.getEventDetails());
                    ticker = getResources().getString(R.string.service_upgrade_ticker);
                    // The upgrade format takes the app name, the upgrade version and the download
                    // URL, in that order.
                    status = String.format(
                            getResources().getString(R.string.service_upgrade_status)
                            , getResources().getString(R.string.app_name), upgradeInfo.getUpgradeVersion(), upgradeInfo.getDownloadUrl()
                    );
                    this.eventBus.post(new Event(
                            EventType.INFORMATION
                            , EventAction.UPGRADE
                            , ticker
                            , status
                    ));
                }
                break;


                case SERVICE_STATUS_CHANGED:
                    ticker = getResources().getString(R.string.service_status_ticker);
                    // The status text is picked from the statuses array by the status's numeric
                    // value; an index past the array throws, and the RuntimeException handler
                    // below records it.
                    status = String.format(
                            getResources().getString(R.string.service_status_status)
                            , getResources().getString(R.string.app_name)
                            , getResources().getStringArray(R.array.statuses)[this.rdService.getStatus().getValue()]
                    );
                    registerEvent = false;
                    break;

                default:
                    break;
            }

            if (launchActivity) {
                ActivityHelper.startActivity(this.getApplicationContext(), MainActivity.class);
            }

            // For DEVICE_REMOVED both texts are set, so the status is listed, shown as a
            // notification, and followed by a status snapshot.
            if (ticker != null || status != null) {
                if (status != null && registerEvent) {
                    addEvent(status);
                }

                if (ticker != null && status != null) {
                    showNotification(ticker, status);
                }

                sendStatus();
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; the failure text goes into the event list,
            // so it appears in the next status snapshot.
            addEvent(String.format(getResources().getString(R.string.event_processing_failed), e.getMessage()));
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void preview(NBUidaiPreviewEvent event) {
        // The preview status is relayed as a PREVIEW event; nothing is recorded or shown.
        this.eventBus.post(new Event(
                EventType.INFORMATION
                , EventAction.PREVIEW
                , event.getStatus()
        ));
    }

    @Override
    public void captureFace(NBUidaiCaptureFaceEvent event) {
        // Asks the capture screen for a face and waits for its CAPTURED_FACE answer. Without an
        // answer in time, the fixed status with no face data is the answer.
        NBUidaiCaptureFaceResponse response = new NBUidaiCaptureFaceResponse(180, null, null);

        // The lock is held while the request is posted. Because onEvent runs on the posting thread
        // and the lock is reentrant, a subscriber that answers synchronously can store its answer
        // before the loop below, which then skips waiting.
        faceCaptureLock.lock();
        try {
            // Marked in progress before posting, so even an immediate answer is accepted rather
            // than dropped.
            faceCaptureInProgress = true;
            this.eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_CAPTURE_FACE));
            // awaitNanos returns the time still left, so the loop survives spurious wakeups and
            // stops once an answer exists or the two minutes are used up.
            long remaining = TimeUnit.MINUTES.toNanos(2);
            while (faceCaptureResponse == null && remaining > 0) {
                remaining = faceCaptureCondition.awaitNanos(remaining);
            }
            // On timeout the field is still null and the default response, status 180 with no face
            // data, stays.
            if (faceCaptureResponse != null) {
                response = faceCaptureResponse;
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the default response is returned and the interrupt
            // is only logged.
            logger.warn("Face Capture: interrupted while waiting for the face");
        } finally {
            // Clearing both fields under the lock means a late answer is dropped as arriving with
            // no callback in progress.
            faceCaptureInProgress = false;
            faceCaptureResponse = null;
            faceCaptureLock.unlock();
        }

        logger.info(String.format(Locale.getDefault(), "Face Capture callback returns status %d; %d bytes"
                , response.getStatusCode()
                , response.getFaceData() != null ? response.getFaceData().length : 0
        ));

        // The result goes back through the event object to whoever raised the callback.
        event.setResponse(response);
    }

    /**
     * Runs on the bus thread for CAPTURED_FACE and stores the answer captureFace waits for: a
     * non-empty message becomes decoded face data with status 0, and a null or empty one becomes
     * status 730 with no data.
     */
    private void processCaptureFaceResponse(String message) {
        faceCaptureLock.lock();

        try {
            if (!faceCaptureInProgress) {
                logger.warn("Face Capture: Received face data while no callback in progress");
            } else {
                if (faceCaptureResponse != null) {
                    logger.warn("Face Capture: Received face data while previous data were not processed yet");
                } else {
                    // Signalling before the field is set is harmless: the waiter cannot return
                    // from awaitNanos until this method releases the lock in finally, by which
                    // time the field holds the answer.
                    faceCaptureCondition.signal();
                    // Set first so that if Base64 decoding throws, the exception is caught below
                    // and the waiter still receives status 730 instead of timing out.
                    faceCaptureResponse = new NBUidaiCaptureFaceResponse(730, null, null);

                    if (!StringUtils.isNullOrEmpty(message)) {
                        faceCaptureResponse = new NBUidaiCaptureFaceResponse(
                                0
                                , null
                                , Base64.decode(message, Base64.DEFAULT)
                        );
                    }
                }
            }
        } catch (Exception ex) {
            logger.info("Face Capture Response exception: " + ex.getMessage());
        } finally {
            faceCaptureLock.unlock();
        }
    }

    private void startKeepAlive() {
        // The period comes from settings in milliseconds; Timer throws IllegalArgumentException
        // for a period of zero or less.
        long period = appSettings.getKeepAliveSleep();

        // The field holds only the latest Timer, so calls to startKeepAlive and stopKeepAlive are
        // expected to alternate.
        this.keepAliveTimer = new Timer();
        // The first keep-alive runs one second after scheduling, then once each period. The catch
        // inside run matters because an exception escaping a TimerTask ends its Timer thread.
        this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    RDServiceService.this.keepAlive();
                } catch (Throwable tw) {
                    RDServiceService.this.logger.error(tw.getMessage(), tw);
                }
            }
        }, 1000L, period);
    }


    private void stopKeepAlive() {
        if (this.keepAliveTimer != null) {
            // A cancelled Timer cannot be scheduled again; the next startKeepAlive creates a new
            // one.
            this.keepAliveTimer.cancel();
        }
    }

    private void start() {
        // Initialization and the timer start only from NOT_INITIALIZED, so calling start while
        // READY, NOT_READY or USED does nothing.
        if (this.rdService.getStatus() == NBUidaiStatus.NOT_INITIALIZED) {
            this.rdService.initialize();
            startKeepAlive();
        }
    }

    private void stop() {
        stopKeepAlive();

        // rdService is null when the expiry branch skipped injection.
        if (this.rdService != null) {
            this.rdService.terminate();
        }
    }

    private void syncTime() {
        // Each wrapper builds a new task, because one AsyncTask instance can be executed only
        // once.
        executeAsyncTask(new SyncTimeTask());
    }

    private void deviceInfo() {
        executeAsyncTask(new DeviceInfoTask());
    }

    private void reInit() {
        executeAsyncTask(new ReInitializeTask());
    }

    private void rotateKeys() {
        executeAsyncTask(new RotateKeysTask());
    }

    private void keepAlive() {
        executeAsyncTask(new KeepAliveTask());
    }

    private void safetyNetCheck() {
        executeAsyncTask(new SafetyNetCheckTask());
    }

    private void capture(String pidOptions) {
        // The request's options string becomes params[0] in CaptureTask.
        executeAsyncTask(new RDServiceService.CaptureTask(), pidOptions);
    }

    /**
     * NOT_INITIALIZED and NOT_READY share the same texts; a status not listed leaves both strings
     * empty.
     */
    private RDServiceInfo getRDServiceInfo(NBUidaiStatus uidaiStatus) {
        String status = "";
        String info = "";
        switch (uidaiStatus) {
            case READY:
                status = getResources().getString(R.string.rdservice_info_ready_status);
                info = getResources().getString(R.string.app_description);
                break;

            case NOT_INITIALIZED:
            case NOT_READY:
                status = getResources().getString(R.string.rdservice_info_not_ready_status);
                info = getResources().getString(R.string.rdservice_info_not_ready_info);
                break;

            case USED:
                status = getResources().getString(R.string.rdservice_info_used_status);
                info = getResources().getString(R.string.rdservice_info_used_info);
                break;
        }

        return new RDServiceInfo(status, info);
    }

    private synchronized void addEvent(String eventData) {
        // Each entry is the local date-time, a dash, and the text.
        this.eventList.add(String.format("%s - %s", formatDate(new Date()), eventData));
    }

    /**
     * Builds a snapshot of the service status, whether a device is present, device details and the
     * event list, and serializes it as XML in a STATUS event. It shares the monitor with addEvent,
     * so the copy below is consistent.
     */
    private synchronized Event prepareStatus() {
        NBUidaiStatus status = this.rdService.getStatus();
        // Most recent at top of the list
        LinkedList<String> list = new LinkedList<>(this.eventList);
        Collections.reverse(list);
        String[] events = list.toArray(new String[list.size()]);

        ServiceStatus serviceStatus;

        try {
            DeviceInfo deviceInfo = this.rdService.getDeviceInfo();
            String deviceStatus;
            // An empty error means the device shows the ready text; otherwise the error text
            // itself becomes the device status.
            if (StringUtils.isNullOrEmpty(deviceInfo.getError())) {
                deviceStatus = getResources().getString(R.string.status_ready);
            } else {
                deviceStatus = deviceInfo.getError();
            }

            String deviceSerialNumber = null;

            if (deviceInfo.getAdditionalInfo() != null && deviceInfo.getAdditionalInfo().getParameters() != null) {
                // If several parameters are named serialNo, the last one wins; a parameter with a
                // null name throws here and sends the snapshot to the fallback branch.
                for (AdditionalInfo.Param param : deviceInfo.getAdditionalInfo().getParameters()) {
                    if (param.getName().equals("serialNo")) {
                        deviceSerialNumber = param.getValue();
                    }
                }
            }

            String deviceModel = deviceInfo.getMi();
            String deviceCode = deviceInfo.getDc();
            boolean hasDevice;

            // Only an empty text or the not_available or device_not_connected strings mean no
            // device. Any other error text counts as present: an error "timeout" gives hasDevice
            // true with device status "timeout".
            if (StringUtils.isNullOrEmpty(deviceStatus) || deviceStatus.equals(getResources().getString(R.string.not_available)) || deviceStatus.equals(getResources().getString(R.string.device_not_connected))) {
                hasDevice = false;
            } else {
                hasDevice = true;
            }

            // A missing model, serial number or device code is shown as the not_available text.
            serviceStatus = new ServiceStatus(
                    getResources().getStringArray(R.array.statuses)[status.getValue()]
                    , hasDevice
                    , deviceStatus
                    , StringUtils.isNullOrEmpty(deviceModel) ? getResources().getString(R.string.not_available) : deviceModel
                    , StringUtils.isNullOrEmpty(deviceSerialNumber) ? getResources().getString(R.string.not_available) : deviceSerialNumber
                    , StringUtils.isNullOrEmpty(deviceCode) ? getResources().getString(R.string.not_available) : deviceCode
                    , events
            );
        } catch (Throwable e) {
            // Any failure reading device info, including a null result, gives a fallback with no
            // device and device_not_ready text; the event list is still included.
            serviceStatus = new ServiceStatus(
                    getResources().getStringArray(R.array.statuses)[status.getValue()]
                    , false
                    , getResources().getString(R.string.device_not_ready)
                    , getResources().getString(R.string.not_available)
                    , getResources().getString(R.string.not_available)
                    , getResources().getString(R.string.not_available)
                    , events
            );
        }

        return new Event(
                EventType.INFORMATION
                , EventAction.STATUS
                , XmlUtils.serialize(serviceStatus)
        );
    }

    private synchronized void sendStatus() {
        // The lock is held while posting; a subscriber that calls back into addEvent on the same
        // thread still proceeds because Java monitors are reentrant.
        this.eventBus.post(prepareStatus());
    }

    private void showNotification(String ticker, String content) {
        if (!this.blockFurtherNotifications) {
            // The builder is created once with the first texts and a fixed channel id, then only
            // its ticker and content change.
            if (this.notification == null) {
                notification = UiHelper.createNotification(this, "NEXT_BIOMETRICS_L0_RD_SERVICE_CHANNEL_ID", ticker, content);
            }

            notification.setTicker(ticker);
            notification.setContentText(content);
            // Reusing id 1 makes startForeground replace the existing notification rather than add
            // another.
            startForeground(1, notification.build());
        }
    }

    private void showAndBlockNotification(String ticker, String content) {
        // The message is shown before blocking, so it stays as the last notification for the rest
        // of the process.
        showNotification(ticker, content);
        this.blockFurtherNotifications = true;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            // A partial wake lock keeps the CPU running with the screen off; it is acquired
            // without a timeout and held until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // The isHeld check matters because releasing a reference-counted wake lock that is not
        // held throws, and onDestroy calls this even when no lock was acquired.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static String formatDate(Date date) {
        // Uses the default locale's date and time style.
        return SimpleDateFormat.getDateTimeInstance().format(date);
    }

    @SafeVarargs
    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(11)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From HONEYCOMB (API 11) plain execute runs tasks one at a time, so the shared thread
        // pool is used to let a long capture overlap keep-alives and status work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    @SuppressLint("StaticFieldLeak")
    class SafetyNetCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // On a failed local attestation it waits one second, shows a blocking notification,
            // leaves it five seconds on screen, stops the service and ends the whole process;
            // interrupts during the sleeps are ignored.
            if (!RDServiceService.this.safetyNetService.localAttestPassed()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // ignore
                }

                showAndBlockNotification("RDService terminated", "SafetyNet check failed for the device.");

                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    // ignore
                }

                RDServiceService.this.stopService(new Intent(RDServiceService.this, RDServiceService.class));

                System.exit(0);
            }

            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class KeepAliveTask extends AsyncTask<Void, Void, KeepAliveInfo> {
        @Override
        protected KeepAliveInfo doInBackground(Void... params) {
            KeepAliveInfo info;
            try {
                info = RDServiceService.this.rdService.keepAlive();
            } catch (Throwable e) {
                info = null;
                // On failure the task records a keep-alive-failed entry in the event list, logs
                // it, and returns null.
                RDServiceService.this.addEvent(String.format(getResources().getString(R.string.keep_alive_failed), e.getMessage()));
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return info;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class RotateKeysTask extends AsyncTask<Void, Void, RotateKeysInfo> {
        @Override
        protected RotateKeysInfo doInBackground(Void... params) {
            RotateKeysInfo info;
            try {
                info = RDServiceService.this.rdService.rotateKeys();
            } catch (Throwable e) {
                info = null;
                // Failures are recorded in the event list and log, as in KeepAliveTask.
                RDServiceService.this.addEvent(String.format(getResources().getString(R.string.rotate_keys_failed), e.getMessage()));
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return info;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ReInitializeTask extends AsyncTask<Void, Void, ReInitInfo> {
        @Override
        protected ReInitInfo doInBackground(Void... params) {
            ReInitInfo info;
            try {
                info = RDServiceService.this.rdService.reInitialize();
            } catch (Throwable e) {
                info = null;
                // Failures are recorded in the event list and log, as in KeepAliveTask.
                RDServiceService.this.addEvent(String.format(getResources().getString(R.string.re_init_failed), e.getMessage()));
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return info;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class SyncTimeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Date ntpTime = RDServiceService.this.timeServer.getTime();
                Date currentTime = new Date();

                // Only a positive gap counts. If the time server reads 10:00:10 and the local
                // clock 10:00:00, the gap is 10000 ms and is compared with the setting; a local
                // clock that is ahead gives a negative gap and no message.
                if ((ntpTime.getTime() - currentTime.getTime()) > RDServiceService.this.appSettings.getNtpTimeDifference()) {
                    String ticker = getResources().getString(R.string.service_sync_time_ticker);
                    String status = String.format(getResources().getString(R.string.service_sync_time_status), formatDate(ntpTime));

                    RDServiceService.this.eventBus.post(new Event(
                            EventType.INFORMATION
                            , EventAction.SHOW_INFO
                            , ticker
                            , status
                    ));
                }
            } catch (Throwable e) {
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class DeviceInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                String rdServiceInfo = XmlUtils.serialize(RDServiceService.this.getRDServiceInfo(rdService.getStatus()));
                Event event;

                try {
                    // While attestation is pending, rdService is not asked at all; the thrown
                    // exception leads to an ERROR DEVICE_INFO event carrying PidData(999).
                    if (!RDServiceService.this.safetyNetService.getLocalAttest()) {
                        throw new Exception("SafetyNet check pending");
                    }

                    DeviceInfo deviceInfo = RDServiceService.this.rdService.getDeviceInfo();
                    event = new Event(
                            EventType.INFORMATION
                            , EventAction.DEVICE_INFO
                            , XmlUtils.serialize(deviceInfo)
                            , rdServiceInfo
                    );
                } catch (Throwable t) {
                    RDServiceService.this.logger.error(t.getMessage(), t);

                    event = new Event(
                            EventType.ERROR
                            , EventAction.DEVICE_INFO
                            , XmlUtils.serialize(new PidData(999))
                    );
                }

                RDServiceService.this.eventBus.post(event);
            } catch (Throwable e) {
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class CaptureTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            try {
                // The options come from capture() and may be null when the request event carried
                // no message.
                String pidOptions = params[0];
                String rdServiceInfo = XmlUtils.serialize(RDServiceService.this.getRDServiceInfo(rdService.getStatus()));
                Event event;

                try {
                    // A pending attestation becomes a capture exception with code 720, so the
                    // caller gets that exception's PidData; every other failure gets PidData(999),
                    // and all three results carry the service info.
                    if (!RDServiceService.this.safetyNetService.getLocalAttest()) {
                        throw new RDServiceCaptureException(720, "SafetyNet check pending");
                    }

                    event = new Event(
                            EventType.INFORMATION
                            , EventAction.CAPTURE
                            , XmlUtils.serialize(RDServiceService.this.rdService.capture(pidOptions))
                            , rdServiceInfo
                    );
                } catch (RDServiceCaptureException ce) {
                    RDServiceService.this.logger.error(ce.getMessage(), ce);

                    event = new Event(
                            EventType.ERROR
                            , EventAction.CAPTURE
                            , XmlUtils.serialize(ce.getPidData())
                            , rdServiceInfo
                    );
                } catch (Throwable t) {
                    RDServiceService.this.logger.error(t.getMessage(), t);

                    event = new Event(
                            EventType.ERROR
                            , EventAction.CAPTURE
                            , XmlUtils.serialize(
                                new PidData(999)
                            )
                            , rdServiceInfo
                    );
                }

                RDServiceService.this.eventBus.post(event);
            } catch (Exception e) {
                RDServiceService.this.logger.error(e.getMessage(), e);
            }

            return null;
        }
    }
}
