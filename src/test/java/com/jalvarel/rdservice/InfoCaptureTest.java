/*
 * Drives the INFO and CAPTURE actions through intents resolved the way another app would send
 * them, after startWithSensor has set the app up. It checks the DEVICE_INFO, RD_SERVICE_INFO and
 * PID_DATA extras the activities answer with. OPTIONS is the valid PidOptions request that every
 * test edits with String.replace, so each case differs from it by one attribute or element;
 * FaceCaptureTest also derives its options from it. Failures are read back as the numeric errCode
 * inside PID_DATA, whether it comes from the activity result or from the parser's exception.
 * pidBlock decodes the Base64 Data element so the captured block itself can be inspected.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.jalvarel.rdservice.exceptions.RDServiceCaptureException;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.misc.XmlUtils;
import com.jalvarel.rdservice.services.IRDService;
import com.jalvarel.rdservice.services.PidOptionsParser;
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
    /**
     * Two fingers, no iris or face, env P. The exact substrings matter because the tests swap them
     * with replace. If spacing or order changes here, those replacements leave the text unchanged
     * and the cases quietly test the valid request instead.
     */
    static final String OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"0\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" "
            + "format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_INDEX\" env=\"P\"/></PidOptions>";

    @Test
    public void infoAnswersTheDeviceAndTheService() throws Exception {
        startWithSensor();

        // INFO answers the device description and the service status together in one result
        // intent.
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
        // With fCount 2 and posh LEFT_INDEX,RIGHT_INDEX, the activity captures both positions
        // before it answers.
        Activity capture = runForResult(RDServiceCaptureActivity.class, intent);

        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        String pidData = shadowOf(capture).getResultIntent().getStringExtra("PID_DATA");
        System.out.println(pidData);
        assertTrue(pidData.contains("errCode=\"0\""));
        assertTrue(pidData.contains("fCount=\"2\""));
        // The progress text starting with RIGHT_INDEX shows the second position in posh order was
        // the last one captured.
        assertTrue(StartTest.text(capture, R.id.text_view_progress).startsWith("Captured RIGHT_INDEX"));
    }

    @Test
    public void otherActionsAreCanceledAndBadOptionsAnswerTheirCode() throws Exception {
        startWithSensor();

        // An action the activity does not handle is aimed straight at its class rather than
        // resolved, and it gets RESULT_CANCELED instead of an error PID_DATA.
        Intent other = new Intent("in.gov.uidai.rdservice.fp.OTHER").setClass(app, RDServiceDeviceInfoActivity.class);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(runForResult(RDServiceDeviceInfoActivity.class, other)).getResultCode());

        // A bad option still ends in RESULT_OK, and the failure shows only as errCode: 100 for
        // version 2.0, 760 when an iris is asked for, and 170 for NOSE as a position.
        assertEquals(100, captureError(OPTIONS.replace("ver=\"1.0\"", "ver=\"2.0\"")));
        assertEquals(760, captureError(OPTIONS.replace("iCount=\"0\"", "iCount=\"1\"")));
        assertEquals(170, captureError(OPTIONS.replace("LEFT_INDEX,", "NOSE,")));
    }

    /** The PID options parser: each rule answers its own UIDAI code. */
    @Test
    public void parserRulesGiveTheirCodes() {
        // Each row holds the valid substring, its replacement and the expected errCode. pCount 2,
        // pType 1 and a broken Opts tag all share code 100. The parser is called directly, without
        // starting the app.
        String[][] cases = {
                { "pidVer=\"2.0\"", "pidVer=\"\"", "150" },
                { "format=\"0\"", "format=\"X\"", "190" },
                { "timeout=\"10000\"", "timeout=\"0\"", "160" },
                { "fCount=\"2\"", "fCount=\"11\"", "120" },
                { "fType=\"0\"", "fType=\"2\"", "110" },
                { "iCount=\"0\"", "iCount=\"3\"", "140" },
                { "iType=\"0\"", "iType=\"1\"", "130" },
                { "pCount=\"0\"", "pCount=\"2\"", "100" },
                { "pType=\"0\"", "pType=\"1\"", "100" },
                { "<Opts", "<Opts><", "100" },
        };
        PidOptionsParser parser = new PidOptionsParser();
        for (String[] c : cases) {
            try {
                parser.parse(OPTIONS.replace(c[0], c[1]));
                // fail throws an AssertionError, which the catch below does not take, so a rule
                // that accepts bad input fails the test with the replacement in the message.
                fail(c[1] + " passed");
            } catch (RDServiceCaptureException e) {
                // The exception carries a PidData object, and serializing it is how its errCode is
                // compared with the row's code.
                assertTrue(c[1], XmlUtils.serialize(e.getPidData()).contains("errCode=\"" + c[2] + "\""));
            }
        }
        // After all the failures, the same parser instance must still accept the unchanged options
        // and return posh exactly as written.
        assertEquals("LEFT_INDEX,RIGHT_INDEX", parser.parse(OPTIONS).getOpts().getPosh());
    }

    /** How RDService turns options into a capture, and what it answers when it cannot. */
    @Test
    public void captureMapsPositionsFormatsAndDemographics() throws Exception {
        startWithSensor();
        IRDService rdService = Injector.getInstance(IRDService.class);

        // This asks for three positions, with a space after the first comma, and fType 1, plus a
        // Demo block whose ampersand is escaped. The decoded PID block must hold LEFT_INDEX as
        // FIR, RIGHT_THUMB and one UNKNOWN position, and must repeat the Demo element unchanged,
        // escape included.
        String pid = pidBlock(XmlUtils.serialize(rdService.capture(OPTIONS.replace("fCount=\"2\" fType=\"0\"", "fCount=\"3\" fType=\"1\"")
                .replace("LEFT_INDEX,RIGHT_INDEX", "LEFT_INDEX, FACE,RIGHT_THUMB")
                .replace("</PidOptions>", "<Demo lang=\"06\"><Pi name=\"Asha &amp; Co\" gender=\"F\"/><Pa pc=\"560001\"/><Pfa/></Demo></PidOptions>"))));
        assertTrue(pid, pid.contains("type=\"FIR\" posh=\"LEFT_INDEX\"") && pid.contains("posh=\"RIGHT_THUMB\"") && pid.contains("posh=\"UNKNOWN\""));
        assertTrue(pid, pid.contains("<Demo lang=\"06\"><Pi name=\"Asha &amp; Co\" gender=\"F\"/><Pa pc=\"560001\"/><Pfa/></Demo>"));
        // a Demo with Pi alone, and an unknown element, which is ignored
        pid = pidBlock(XmlUtils.serialize(rdService.capture(OPTIONS.replace("env=\"P\"", "env=\"P\"/><Demo><Pi name=\"Asha\"/></Demo><X a=\"\""))));
        // A Demo without a lang attribute is written back with lang set to empty.
        assertTrue(pid, pid.contains("<Demo lang=\"\"><Pi name=\"Asha\"/></Demo>"));

        try {
            // With env X, capture throws a RuntimeException that is not an
            // RDServiceCaptureException, so it never takes the path that carries a PidData.
            rdService.capture(OPTIONS.replace("env=\"P\"", "env=\"X\""));
            fail("env X was captured");
        } catch (RuntimeException e) {
            assertFalse(e instanceof RDServiceCaptureException);
        }

        Intent intent = resolve("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", OPTIONS.replace("env=\"P\"", "env=\"X\""));
        // Through the activity, the same options still produce PID_DATA, this time with errCode
        // 999.
        assertTrue(shadowOf(runForResult(RDServiceCaptureActivity.class, intent)).getResultIntent().getStringExtra("PID_DATA").contains("errCode=\"999\""));
    }

    /**
     * The activity must answer RESULT_OK even for bad options. The DOTALL regex then reduces the
     * whole PID_DATA to the digits of errCode. If there is no errCode, the text stays unchanged
     * and parseInt throws.
     */
    private int captureError(String options) {
        Intent intent = resolve("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", options);
        Activity capture = runForResult(RDServiceCaptureActivity.class, intent);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        String pidData = shadowOf(capture).getResultIntent().getStringExtra("PID_DATA");
        return Integer.parseInt(pidData.replaceAll("(?s).*errCode=\"(\\d+)\".*", "$1"));
    }

    static String pidBlock(String pidData) {
        // (?s) lets the pattern span lines, and it takes the Data element of type X or P. If none
        // is found, the whole XML goes to the decoder, which then throws.
        String data = pidData.replaceAll("(?s).*<Data type=\"[XP]\">([^<]*)</Data>.*", "$1");
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
