/*
 * Base for Robolectric tests that plays Android and the outside world. It fixes ANDROID_ID, plugs
 * the sensor by writing its serial to a file in the public data folder, builds the service or
 * activity the app asked for, and runs a loopback HTTP server as the management server. Tests
 * build activities through track, start the service with startService or startWithSensor, and
 * point the app at the server with startServer. tearDownDevice then waits for background work,
 * destroys the tracked activities and the service, and stops the server. waitFor drives the main
 * looper, so conditions that depend on posted work can come true while it polls.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.services.IPlatformService;
import com.jalvarel.rdservice.services.ISafetyNetService;
import com.jalvarel.rdservice.ui.RDServiceService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android and the outside world do for the app in a test: the device's identity, the sensor
 * being plugged in, the system starting the service the app asks for, and a management server on
 * loopback that answers as the test says.
 */
public abstract class AppTestSupport {
    public static final String SERIAL = "NB2023X0042";

    protected Application app;
    protected ServiceController<RDServiceService> service;
    protected ManagementServer server;
    /**
     * Each controller passed through track, so teardown can end every activity a test built.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device identity read through Settings.Secure the same in
        // every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDownDevice() {
        // The first wait lets running tasks finish before the activities and service they use are
        // destroyed. The second wait drains any work queued while they shut down.
        waitForBackgroundTasks();
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        stopService();
        if (server != null) {
            // server stays null when a test never called startServer.
            server.stop();
        }
        waitForBackgroundTasks();
    }

    protected File publicFolder() {
        return new File(Injector.getInstance(IPlatformService.class).getPublicDataFolder());
    }

    /** Plugs the sensor in (serial) or out (null). */
    protected void plugSensor(String serial) throws IOException {
        // The file's presence is the plug state. Deleting an absent file just returns false, so
        // unplugging twice does nothing more.
        File file = new File(publicFolder(), "device_serial.txt");
        if (serial == null) {
            file.delete();
        } else {
            // Files.write truncates an existing file, so a new serial replaces the old one.
            Files.write(file.toPath(), serial.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Plays the system: creates the service the app last asked to start. */
    protected RDServiceService startService() {
        // Robolectric records startService calls instead of running them. This takes the next
        // recorded one and fails if it is missing or names another service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("the app asked for the service", intent != null && RDServiceService.class.getName().equals(intent.getComponent().getClassName()));
        // Runs onCreate and then onStartCommand with start id 1, as a real start would.
        service = Robolectric.buildService(RDServiceService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RDServiceService.class);
        // Listing the service as running makes ActivityManager report it. stopService clears the
        // list again.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return service.get();
    }

    protected void stopService() {
        // The null check makes stopService do nothing when no service was started, so teardown can
        // always call it.
        if (service != null) {
            service.destroy();
            service = null;
            shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        }
    }

    /** The intent an app sends for the action, resolved to this app's activity through the manifest. */
    protected Intent resolve(String action) {
        Intent intent = new Intent(action);
        // Going through the package manager checks that this app's manifest has a filter for the
        // action, not merely that a class exists.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertTrue("the manifest handles " + action, resolved != null && app.getPackageName().equals(resolved.activityInfo.packageName));
        // Setting the class makes the intent explicit, so buildActivity creates exactly that
        // activity.
        return intent.setClassName(app, resolved.activityInfo.name);
    }

    /** Plays the system: starts the activity for the intent and waits until it finishes. */
    protected <A extends Activity> A runForResult(Class<A> type, Intent intent) {
        A activity = track(Robolectric.buildActivity(type, intent).setup()).get();
        // isFinishing turns true once the activity calls finish, which is when its result is set.
        waitFor(type.getSimpleName() + " to answer", activity::isFinishing);
        return activity;
    }

    /** A sensor plugged in, the service started and the app attested, as after a normal start. */
    protected void startWithSensor() throws IOException {
        plugSensor(SERIAL);
        startService();
        shadowOf(app).grantPermissions(ServiceConfig.PERMISSIONS);
        ISafetyNetService safetyNet = Injector.getInstance(ISafetyNetService.class);
        // Blocks until the SafetyNet service reports a local attestation, or fails after 15 s.
        waitFor("the SafetyNet attestation", safetyNet::getLocalAttest);
    }

    /**
     * Returns its argument, so it can wrap buildActivity(...).setup() inline.
     */
    protected <T extends ActivityController<?>> T track(T activity) {
        activities.add(activity);
        return activity;
    }

    /** Points the app's proxy setting at a management server on loopback. */
    protected ManagementServer startServer(String reply) throws IOException {
        server = new ManagementServer(reply);
        // commit writes the preferences synchronously, so the proxy settings are in place when
        // this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.use_proxy_key), true)
                .putString(app.getString(R.string.proxy_host_key), "127.0.0.1")
                .putInt(app.getString(R.string.proxy_port_key), server.port())
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Sets a deadline 15000 ms ahead. Because the condition is checked before the deadline,
        // one that holds on the last pass still succeeds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks posted to the main looper, so the UI callbacks the condition depends
            // on take place.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with the description once time is up. With 20 ms sleeps, a wait polls at most
            // about 750 times.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrows the interrupt unchecked, so waitFor needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForBackgroundTasks() {
        // Only AsyncTask's shared pool is watched; work on other executors is not waited for.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** The management server: records each request and answers with the reply set. */
    public static class ManagementServer {
        /**
         * Each entry is the request path, a newline and the body as UTF-8. The list is written on
         * server threads and read by the test.
         */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        /**
         * The volatile fields let a test change reply or code between requests, and the handler
         * thread sees the new value.
         */
        public volatile String reply;
        public volatile int code = 200;
        private final HttpServer http;

        ManagementServer(String reply) throws IOException {
            this.reply = reply;
            // Port 0 lets the system pick a free loopback port, which port() reads back. Backlog 0
            // means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    requests.add(exchange.getRequestURI().getPath() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // reply is read at request time, so a change applies to the next answer.
                byte[] body = this.reply.getBytes(StandardCharsets.UTF_8);
                // The length is in UTF-8 bytes, not characters. For example, a reply of three
                // ASCII characters and one two-byte character sends 5.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
        }

        public int port() {
            return http.getAddress().getPort();
        }

        public boolean received(String path) {
            // Streaming a synchronized list needs the list's own lock; otherwise a request the
            // server thread adds during the scan could break the iteration.
            synchronized (requests) {
                // Matching the path plus a newline keeps "/a" from also matching "/ab".
                return requests.stream().anyMatch(r -> r.startsWith(path + "\n"));
            }
        }

        void stop() {
            // A delay of 0 closes the server at once, without waiting for exchanges in progress.
            http.stop(0);
        }
    }
}
