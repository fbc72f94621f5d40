package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalvarel.rdservice.ui.MainActivity;
import com.jalvarel.rdservice.ui.RDServiceService;
import com.jalvarel.uidai.NBUidai;
import com.jalvarel.uidai.NBUidaiStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: the application from the manifest starts the service, which finds the sensor; the status
 * screen shows it. Run alone, it prints what the status screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void startShowsTheSensorOnTheStatusScreen() throws Exception {
        plugSensor(SERIAL);
        startService();
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup()).get();

        waitFor("the sensor on the status screen", () -> text(activity, R.id.text_view_device_serial_number).equals(SERIAL));
        System.out.println(statusScreen(activity));

        assertEquals("Running", text(activity, R.id.text_view_service_running));
        assertEquals("Ready", text(activity, R.id.text_view_service_status));
        assertEquals("Ready", text(activity, R.id.text_view_device_status));
        assertEquals("P", text(activity, R.id.text_view_service_environment));
        assertEquals("JALVAREL.AQT", text(activity, R.id.text_view_dp_id));
        assertEquals("NEXTL0.AND.001", text(activity, R.id.text_view_rds_id));
        assertTrue(text(activity, R.id.text_view_events).contains("Device " + SERIAL + " connected"));
    }

    @Test
    public void menuRestartsTheService() throws Exception {
        plugSensor(SERIAL);
        RDServiceService first = startService();
        MainActivity activity = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        waitFor("the sensor on the status screen", () -> text(activity, R.id.text_view_device_serial_number).equals(SERIAL));

        shadowOf(activity).clickMenuItem(R.id.menu_action_service);

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(RDServiceService.class.getName(), stopped.getComponent().getClassName());
        stopService();
        assertEquals(NBUidaiStatus.NOT_INITIALIZED, NBUidai.getStatus());
        assertNotSame(first, startService());
        assertEquals(NBUidaiStatus.READY, NBUidai.getStatus());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String statusScreen(MainActivity activity) {
        int[] ids = { R.id.text_view_service_running, R.id.text_view_service_status, R.id.text_view_service_environment,
                R.id.text_view_dp_id, R.id.text_view_rds_id, R.id.text_view_rds_ver, R.id.text_view_device_status,
                R.id.text_view_device_model, R.id.text_view_device_code, R.id.text_view_device_serial_number, R.id.text_view_events };
        StringBuilder screen = new StringBuilder("--- status screen ---\n");
        for (int id : ids) {
            screen.append(activity.getResources().getResourceEntryName(id).replace("text_view_", "")).append(": ").append(text(activity, id)).append('\n');
        }
        return screen.toString();
    }
}
