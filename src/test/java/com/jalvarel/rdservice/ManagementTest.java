/*
 * Runs the main screen against the local management server from startServer, and drives
 * keep-alive, registration and key rotation through options-menu clicks. Each test starts
 * registered: the server's first recorded request is the registration, and the event history must
 * show it before the test goes on. Outcomes are read from server.requests and from the history
 * text view, which waitForHistory polls. Setting server.reply or server.code between clicks
 * decides what the next request receives. optionsMenu builds a fresh menu on each call so item
 * visibility reflects the current state.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.provider.Settings;

import com.jalvarel.rdservice.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Keep-alive, re-registration and key rotation: the sensor library's requests reach the
 * management server through the app, and the outcome comes back as device events.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementTest extends AppTestSupport {
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    private void startRegistered(String reply) throws Exception {
        // The server starts before the sensor, so the registration the start triggers is already
        // recorded as request 0.
        startServer(reply);
        startWithSensor();
        mainController = track(Robolectric.buildActivity(MainActivity.class).setup());
        main = mainController.get();
        waitForHistory("Device " + SERIAL + " registered");
    }

    private void waitForHistory(String entry) {
        waitFor("\"" + entry + "\" in the history", () -> StartTest.text(main, R.id.text_view_events).contains(entry));
    }

    private void menu(int item) {
        shadowOf(main).clickMenuItem(item);
    }

    @Test
    public void menuRequestsReachTheServerAndTheirOutcomeShows() throws Exception {
        startRegistered("status=OK\n");
        // The trailing newline makes the serial match in full, not just as a prefix of a longer
        // one.
        assertTrue(server.requests.get(0).contains("serialNo=" + SERIAL + "\n"));
        assertTrue("registration carries the attestation", server.requests.get(0).contains("attestation="));
        assertTrue(optionsMenu().findItem(R.id.menu_action_register).isVisible());
        assertTrue(optionsMenu().findItem(R.id.menu_action_rotate_keys).isVisible());

        menu(R.id.menu_action_refresh);
        waitFor("a keep-alive", () -> server.received("/rdm/keepalive"));

        menu(R.id.menu_action_register);
        // The count reaches 2 because the registration from the start is already in the list.
        waitFor("a second registration", () -> server.requests.stream().filter(r -> r.startsWith("/rdm/register")).count() == 2);

        menu(R.id.menu_action_rotate_keys);
        waitForHistory("Keys of device " + SERIAL + " rotated");
        assertTrue(server.received("/rdm/rotatekeys"));

        // A reply carrying error= is reported as a failure, with the error text in parentheses.
        server.reply = "error=key store full\n";
        menu(R.id.menu_action_rotate_keys);
        waitForHistory("Key rotation failed (key store full) for device " + SERIAL);

        // The reply body is still the error text, but the 503 status is what the history entry
        // names.
        server.code = 503;
        menu(R.id.menu_action_register);
        waitForHistory("Registration failed (HTTP 503");
    }

    @Test
    public void keepAliveReportsAnUnpluggedSensor() throws Exception {
        startRegistered("status=OK\n");

        // Passing null unplugs the sensor. The keep-alive then reports it disconnected, the status
        // fields fall back to their not-connected values, and key rotation disappears from the
        // menu.
        plugSensor(null);
        menu(R.id.menu_action_refresh);

        waitForHistory("Device " + SERIAL + " disconnected");
        assertEquals("Device not connected", StartTest.text(main, R.id.text_view_device_status));
        assertEquals("Not ready", StartTest.text(main, R.id.text_view_service_status));
        assertEquals("N/A", StartTest.text(main, R.id.text_view_device_serial_number));
        assertFalse(optionsMenu().findItem(R.id.menu_action_rotate_keys).isVisible());

        // the failed keep-alive joins the history; the screen shows it with the next status
        waitForBackgroundTasks();
        // The failed keep-alive reaches the history only after the background tasks finish, and
        // the screen shows it only on its next status refresh, which pausing and resuming the
        // activity brings.
        mainController.pause().resume();
        waitForHistory("Keep-alive failed: Device not connected");
    }

    @Test
    public void serverRepliesOpenTheUpgradeAndUninstallDialogs() throws Exception {
        startRegistered("status=OK\n");

        // The upgrade line holds a version and a location separated by a space, and the dialog
        // must show both.
        server.reply = "status=OK\nupgrade=1.0.3 https://updates.example/rd.apk\n";
        menu(R.id.menu_action_refresh);
        waitFor("the upgrade dialog", () -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("version 1.0.3: https://updates.example/rd.apk"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.reply = "status=OK\ndestroy=true\n";
        menu(R.id.menu_action_refresh);
        waitFor("the uninstall dialog", () -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("Please uninstall it"));
        // Idling the main looper lets the click's work run. The loop then skips other recorded
        // starts until it reaches the app-details settings intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        while (appSettings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(appSettings.getAction())) {
            appSettings = shadowOf(app).getNextStartedActivity();
        }
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());
    }

    /** The options menu as the system builds it when it is shown. */
    private Menu optionsMenu() {
        // A new RoboMenu filled by onCreateOptionsMenu shows the items as they would appear if the
        // menu were opened now.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String message(AlertDialog dialog) {
        // When no dialog exists yet, this returns an empty string, so the waitFor polls keep going
        // instead of throwing.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
}
