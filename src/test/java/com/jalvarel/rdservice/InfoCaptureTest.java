package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvarel.rdservice.ui.RDServiceCaptureActivity;
import com.jalvarel.rdservice.ui.RDServiceDeviceInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The INFO and CAPTURE intents, as another app sends them, after a normal start.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoCaptureTest extends AppTestSupport {
    static final String OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" "
            + "format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_INDEX\" env=\"P\"/></PidOptions>";

    @Test
    public void infoAnswersTheDeviceAndTheService() throws Exception {
        startWithSensor();

        Activity info = runForResult(RDServiceDeviceInfoActivity.class, resolve("in.gov.uidai.rdservice.fp.INFO"));

        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        String deviceInfo = shadowOf(info).getResultIntent().getStringExtra("DEVICE_INFO");
        System.out.println(deviceInfo);
        assertTrue(deviceInfo.contains("dpId=\"JALVAREL.AQT\""));
        assertTrue(deviceInfo.contains("value=\"" + SERIAL + "\""));
        assertTrue(shadowOf(info).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
    }

    @Test
    public void captureAnswersPidData() throws Exception {
        startWithSensor();

        Intent intent = resolve("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", OPTIONS);
        Activity capture = runForResult(RDServiceCaptureActivity.class, intent);

        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        String pidData = shadowOf(capture).getResultIntent().getStringExtra("PID_DATA");
        System.out.println(pidData);
        assertTrue(pidData.contains("errCode=\"0\""));
        assertTrue(pidData.contains("fCount=\"2\""));
        assertTrue(StartTest.text(capture, R.id.text_view_progress).startsWith("Captured RIGHT_INDEX"));
    }
}
