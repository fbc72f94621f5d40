/*
 * Handles the device INFO intent. Once base startup completes, it cancels on expiry or on an
 * unexpected action; otherwise it posts REQUEST_DEVICE_INFO on the EventBus. When a DEVICE_INFO
 * event arrives, its message and additional message are returned as the DEVICE_INFO and
 * RD_SERVICE_INFO extras with RESULT_OK, which finishes the activity.
 */
package com.jalvarel.rdservice.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.rdservice.ui.entities.Event;
import com.jalvarel.rdservice.ui.entities.EventAction;
import com.jalvarel.rdservice.ui.entities.EventType;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;

public class RDServiceDeviceInfoActivity extends RDServiceActivity{
   private Logger logger = Log4jHelper.getLogger(RDServiceDeviceInfoActivity.class);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      logger.debug("-> RDServiceDeviceInfoActivity.onCreate()");
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onCreateCompletion() {
      super.onCreateCompletion();

      if(ServiceConfig.isExpired()) {
         sendCancel();
         logger.debug("<- RDServiceDeviceInfoActivity.onCreate() - error - is expired");
      } else if(!isCanceled()) {
         Intent intent = getIntent();
         // Case-insensitive action match; a null or empty action cancels.
         if(!StringUtils.isNullOrEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("in.gov.uidai.rdservice.fp.INFO")) {
            requestDeviceInfo();
            logger.debug("<- RDServiceDeviceInfoActivity.onCreate() - success - processing DEVICE_INFO request");
         } else {
            sendCancel();
            logger.debug("<- RDServiceDeviceInfoActivity.onCreate() - error - unknown request");
         }
      }
   }

   @Subscribe
   public void onEventMainThread(Event event) {
      // All other events on the bus are ignored by this activity.
      if(event.getAction() == EventAction.DEVICE_INFO) {
         replyDeviceInfo(event.getMessage(), event.getAdditionalMessage());
      }
   }

   private void replyDeviceInfo(String DEVICE_INFO, String RD_SERVICE_INFO) {
      Intent data = new Intent();
      data.putExtra("DEVICE_INFO", DEVICE_INFO);
      data.putExtra("RD_SERVICE_INFO", RD_SERVICE_INFO);

      sendReply(data);
   }

   private void requestDeviceInfo() {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_DEVICE_INFO));
   }
}
