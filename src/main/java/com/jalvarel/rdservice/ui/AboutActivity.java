/*
 * Shows the about screen and turns on the action bar's up arrow, so the home item returns to the
 * parent activity. A tap on the third-party licenses button inflates a WebView, loads a bundled
 * raw HTML page into it and shows it in an info dialog.
 */
package com.jalvarel.rdservice.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ui.helpers.UiHelper;

public class AboutActivity extends Activity implements View.OnClickListener {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_about);

      // The activity itself is the click listener, so onClick below serves only this button.
      Button thirdPartyLicensesButton = findViewById(R.id.button_third_party_licenses);
      thirdPartyLicensesButton.setOnClickListener(this);

      ActionBar actionbar = getActionBar();
      if(actionbar != null) {
         actionbar.setDisplayHomeAsUpEnabled(true);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;

      switch (item.getItemId()) {
         case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(item);
            break;
      }

      return result;
   }

   @Override
   public void onClick(View v) {
      // Inflated with a null parent because the view is handed to the dialog rather than attached
      // to this layout.
      WebView webView = (WebView)LayoutInflater.from(getApplication()).inflate(R.layout.activity_licenses, null);
      webView.loadUrl("file:///android_res/raw/open_source_licenses.html");

      UiHelper.showInfoDialog(this, getString(R.string.third_party_licenses), webView);
   }
}
