/*
 * Handles the fingerprint CAPTURE intent. After base startup it cancels if the build has expired
 * or the intent action does not match; otherwise it posts REQUEST_CAPTURE with the PID_OPTIONS
 * extra. It then reacts to bus events: PREVIEW text updates the progress view, a CAPTURE event is
 * returned as the PID_DATA and RD_SERVICE_INFO result, and REQUEST_CAPTURE_FACE launches the face
 * capture activity, whose result is posted back as CAPTURED_FACE.
 */
package com.jalvarel.rdservice.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.rdservice.ui.entities.Event;
import com.jalvarel.rdservice.ui.entities.EventAction;
import com.jalvarel.rdservice.ui.entities.EventType;
import com.jalvarel.rdservice.ui.face.RDServiceCaptureFaceActivity;
import com.jalvarel.rdservice.ui.helpers.UiHelper;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;

public class RDServiceCaptureActivity extends RDServiceActivity {
   /**
    * Ties onActivityResult to the face capture launch.
    */
   private final static int REQUEST_CODE = 4900;

   private Logger logger = Log4jHelper.getLogger(RDServiceCaptureActivity.class);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      logger.debug("-> RDServiceCaptureActivity.onCreate()");
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onCreateCompletion() {
      super.onCreateCompletion();

      if(ServiceConfig.isExpired()) {
         logger.debug("<- RDServiceCaptureActivity.onCreate() - error - is expired");
         sendCancel();
      } else if(!isCanceled()) {
         Intent intent = getIntent();

         // The action is compared ignoring case; a null or empty action cancels.
         if (!StringUtils.isNullOrEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("in.gov.uidai.rdservice.fp.CAPTURE")) {
            requestCapture(intent.getStringExtra("PID_OPTIONS"));

            logger.debug("<- RDServiceCaptureActivity.onCreate() - success - processing CAPTURE request");
         } else {
            sendCancel();
            logger.debug("<- RDServiceCaptureActivity.onCreate() - error - unknown request");
         }
      }
   }

   @Subscribe
   public void onEventMainThread(Event event) {
      if(event.getAction() == EventAction.CAPTURE) {
         replyCapture(event.getMessage(), event.getAdditionalMessage());
      } else if(event.getAction() == EventAction.PREVIEW) {
         UiHelper.setText(this, R.id.text_view_progress, event.getMessage());
      } else if(event.getAction() == EventAction.REQUEST_CAPTURE_FACE) {
         UiHelper.setText(this, R.id.text_view_progress, getString(R.string.face_capture_starting));
         startActivityForResult(new Intent(this, RDServiceCaptureFaceActivity.class), REQUEST_CODE);
      }
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE) {
         // A cancelled face capture still posts CAPTURED_FACE, with an empty string, so an event
         // is sent for every face result.
         String faceData = "";
         if (resultCode == RESULT_OK) {
            faceData = data.getStringExtra(RDServiceCaptureFaceActivity.EXTRA);
         }
         eventBus.post(new Event(EventType.INFORMATION, EventAction.CAPTURED_FACE, faceData));
         UiHelper.setText(this, R.id.text_view_progress, getString(R.string.face_capture_completed));
      }
   }

   private void replyCapture(String PID_DATA, String RD_SERVICE_INFO) {
      Intent data = new Intent();
      data.putExtra("PID_DATA", PID_DATA);
      data.putExtra("RD_SERVICE_INFO", RD_SERVICE_INFO);

      sendReply(data);
   }

   private void requestCapture(String PID_OPTIONS) {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_CAPTURE, PID_OPTIONS));
   }
}
