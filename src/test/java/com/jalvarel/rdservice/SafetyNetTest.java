/*
 * Checks that INFO and CAPTURE depend on SafetyNetService's static localAttest field, which
 * setLocalAttest writes through reflection. It also checks that validate accepts an attested JWS
 * only when the payload's nonce, package name and timestamp fit the request. tamper rewrites one
 * payload field and re-encodes it, keeping the header and signature parts, so each validate call
 * isolates one check. Because the field is static, an @After hook resets it so one test's value
 * does not leak into the next.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.services.ISafetyNetService;
import com.jalvarel.rdservice.services.SafetyNetService;
import com.jalvarel.rdservice.ui.MainActivity;
import com.jalvarel.rdservice.ui.RDServiceCaptureActivity;
import com.jalvarel.rdservice.ui.RDServiceDeviceInfoActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SafetyNet: INFO and CAPTURE wait for the app's attestation, which runs when a sensor is added,
 * and an attestation validates only as the answer to its own request.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetTest extends AppTestSupport {
    @After
    public void leaveNoFailedAttestation() throws Exception {
        if (!Injector.getInstance(ISafetyNetService.class).getLocalAttest()) {
            // Whenever getLocalAttest reports false, the field is set to 0, the same value the
            // first test uses.
            setLocalAttest(0);
        }
    }

    @Test
    public void infoAndCaptureWaitForTheAttestation() throws Exception {
        startWithSensor();
        // no attestation yet, as while the check the sensor started is still running
        setLocalAttest(0);

        Activity info = runForResult(RDServiceDeviceInfoActivity.class, resolve("in.gov.uidai.rdservice.fp.INFO"));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        String deviceInfo = shadowOf(info).getResultIntent().getStringExtra("DEVICE_INFO");
        // Without the attestation, INFO still answers RESULT_OK, but DEVICE_INFO holds a PidData
        // with errCode 999. CAPTURE answers errCode 720.
        assertTrue(deviceInfo, deviceInfo.startsWith("<PidData") && deviceInfo.contains("errCode=\"999\""));
        Activity capture = runForResult(RDServiceCaptureActivity.class,
                resolve("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", InfoCaptureTest.OPTIONS));
        assertTrue(shadowOf(capture).getResultIntent().getStringExtra("PID_DATA").contains("errCode=\"720\""));

        // another sensor replaces it; the keep-alive asked for on the status screen finds it
        plugSensor("NB2023X0043");
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        // A new sensor plus a keep-alive from the status screen triggers the attestation again,
        // and waitFor polls getLocalAttest until it turns true.
        shadowOf(main).clickMenuItem(R.id.menu_action_refresh);
        waitFor("the SafetyNet attestation", Injector.getInstance(ISafetyNetService.class)::getLocalAttest);

        info = runForResult(RDServiceDeviceInfoActivity.class, resolve("in.gov.uidai.rdservice.fp.INFO"));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // The device info now names the new sensor's serial.
        assertTrue(shadowOf(info).getResultIntent().getStringExtra("DEVICE_INFO").contains("value=\"NB2023X0043\""));
    }

    @Test
    public void onlyTheAnswerToTheRequestValidates() {
        ISafetyNetService safetyNet = Injector.getInstance(ISafetyNetService.class);
        byte[] nonce = safetyNet.generateNonce();
        long requested = System.currentTimeMillis();
        String jws = safetyNet.attest(nonce).getResponse();

        // verify turns the JWS into the form validate checks, against the nonce and the time the
        // request was made.
        assertTrue(safetyNet.validate(nonce, requested, safetyNet.verify(jws)));
        // a payload whose URL-safe Base64 holds '_'
        String advised = tamper(jws, "\"basicIntegrity\":true", "\"basicIntegrity\":true,\"advice\":\"???\"");
        // The added advice field shifts the payload so that its URL-safe encoding contains an
        // underscore, which validate must still accept.
        assertTrue(advised.split("\\.")[1].contains("_"));
        assertTrue(safetyNet.validate(nonce, requested, safetyNet.verify(advised)));
        // A timestamp 120000 ms after the request validates, while 120001 ms further down fails,
        // so the window ends exactly at 120000.
        assertTrue(safetyNet.validate(nonce, requested, safetyNet.verify(
                tamper(jws, "\"timestampMs\":\\d+", "\"timestampMs\":" + (requested + 120000)))));

        String otherNonce = Base64.getEncoder().encodeToString(safetyNet.generateNonce());
        // A different, well-formed nonce fails, as does another package name below.
        assertFalse(safetyNet.validate(nonce, requested, safetyNet.verify(
                tamper(jws, "\"nonce\":\"[^\"]*\"", "\"nonce\":\"" + otherNonce + "\""))));
        assertFalse(safetyNet.validate(nonce, requested, safetyNet.verify(
                tamper(jws, "\"apkPackageName\":\"[^\"]*\"", "\"apkPackageName\":\"com.example.other\""))));
        assertFalse(safetyNet.validate(nonce, requested, safetyNet.verify(
                tamper(jws, "\"timestampMs\":\\d+", "\"timestampMs\":" + (requested + 120001)))));

        // nonce data longer than one Base64 line
        String data = "registration 0123456789 0123456789 0123456789";
        // The String overload of attest must validate against the same string and reject a shorter
        // prefix of it.
        String answer = safetyNet.attest(data).getResponse();
        assertTrue(safetyNet.validate(data, requested, safetyNet.verify(answer)));
        assertFalse(safetyNet.validate("registration", requested, safetyNet.verify(answer)));
    }

    /** The JWS with its payload changed and encoded again. */
    static String tamper(String jws, String regex, String replacement) {
        String[] parts = jws.split("\\.");
        // Only the middle payload part is decoded and changed. The header and signature are copied
        // back as they were.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        // The assert stops a regex that no longer matches from quietly returning the original,
        // still valid JWS.
        assertTrue("the payload has " + regex, Pattern.compile(regex).matcher(payload).find());
        String changed = payload.replaceFirst(regex, replacement);
        // The payload is re-encoded URL-safe without padding to match the form of the other parts.
        return parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(changed.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
    }

    static void setLocalAttest(int value) throws Exception {
        Field field = SafetyNetService.class.getDeclaredField("localAttest");
        field.setAccessible(true);
        // localAttest is a static field, so setInt takes null as the object.
        field.setInt(null, value);
    }
}
