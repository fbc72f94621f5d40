/*
 * Robolectric test that the main menu's about item opens AboutActivity. It also checks that the
 * licenses button there shows a dialog titled Third-party licenses, whose WebView loads the app's
 * bundled licenses page. Both activities pass through track so that AppTestSupport destroys them
 * after the test.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.jalvarel.rdservice.ui.AboutActivity;
import com.jalvarel.rdservice.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * About: from the main menu, the about screen, and from it the third-party licenses.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTestSupport {
    @Test
    public void aboutShowsTheThirdPartyLicenses() {
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        shadowOf(main).clickMenuItem(R.id.menu_action_about);
        // Robolectric only records the started intent and does not launch it, so the test builds
        // AboutActivity from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = track(Robolectric.buildActivity(AboutActivity.class, intent).setup()).get();

        about.findViewById(R.id.button_third_party_licenses).performClick();
        // The dialog can appear only after queued main-looper work, so waitFor keeps idling the
        // looper until it shows.
        waitFor("the licenses dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Third-party licenses", shadowOf(dialog).getTitle().toString());
        WebView licenses = (WebView) shadowOf(dialog).getView();
        String url = shadowOf(licenses).getLastLoadedUrl();
        assertEquals("file:///android_res/raw/open_source_licenses.html", url);
        // getIdentifier returns 0 when no raw resource by that name exists, so a non-zero id shows
        // the loaded URL names a real file.
        assertNotEquals("the page is a raw resource of the app", 0, app.getResources().getIdentifier("open_source_licenses", "raw", app.getPackageName()));
    }
}
