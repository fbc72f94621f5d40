/*
 * Displays the state of the background RD service and its device, and keeps it current through the
 * default EventBus. Request events are posted on the bus, and the STATUS replies that come back
 * are decoded and shown. onCreate registers with the bus, shows any startup warning and starts a
 * timer that asks for status at once and then every minute; onResume also refreshes, and onDestroy
 * cancels the timer and unregisters. The last decoded status is kept so each menu rebuild can
 * decide whether the register and rotate-keys entries appear. Menu items start or restart the
 * service, or post keep-alive, re-register and key-rotation requests.
 */
package com.jalvarel.rdservice.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.rdservice.misc.XmlUtils;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.rdservice.ui.entities.Event;
import com.jalvarel.rdservice.ui.entities.EventAction;
import com.jalvarel.rdservice.ui.entities.EventType;
import com.jalvarel.rdservice.ui.entities.ServiceStatus;
import com.jalvarel.rdservice.ui.helpers.ActivityHelper;
import com.jalvarel.rdservice.ui.helpers.ServiceHelper;
import com.jalvarel.rdservice.ui.helpers.UiHelper;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {

   /**
    * Filled by Injector.inject in onCreate; read only when rendering the environment name for a
    * status reply.
    */
   @Inject private IAppSettings appSettings;

   private Logger logger = Log4jHelper.getLogger(MainActivity.class);
   private Timer requestAliveTimer;
   private EventBus eventBus;
   /**
    * Null until the first STATUS event decodes; the menu treats null the same as a status with no
    * device.
    */
   private ServiceStatus lastStatus;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      // Injection runs before the bus registration, so appSettings is set before any event reaches
      // onEvent.
      Injector.inject(this);

      eventBus = EventBus.getDefault();
      // Registered before the timer posts its first status request, so a reply to it can reach
      // onEvent.
      eventBus.register(this);

      UiHelper.setText(this, R.id.text_view_dp_id, "JALVAREL.AQT");
      UiHelper.setText(this, R.id.text_view_rds_id, "NEXTL0.AND.001");
      UiHelper.setText(this, R.id.text_view_rds_ver, "1.0.2");
      UiHelper.setExpandable(this, R.id.text_view_events);

      showStartupWarning();
      startRequestAlive();
   }

   @Override
   protected void onResume() {
      super.onResume();
      refresh();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      stopRequestAlive();

      if(eventBus != null) {
         eventBus.unregister(this);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.main, menu);
      // The title reflects whether the service runs when the menu is built; onEvent calls
      // invalidateOptionsMenu after each status, so this is evaluated again.
      menu.findItem(R.id.menu_action_service).setTitle((ServiceHelper.isServiceRunning(this, RDServiceService.class) ? R.string.menu_restart_service : R.string.menu_start_service));
      // Both device actions stay hidden until a decoded status reports a device.
      if (lastStatus == null || !lastStatus.isHasDevice()) {
         menu.findItem(R.id.menu_action_register).setVisible(false);
         menu.findItem(R.id.menu_action_rotate_keys).setVisible(false);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menu_action_settings:
            ActivityHelper.startActivity(this, SettingsActivity.class);
            break;
         case R.id.menu_action_refresh:
            keepAlive();
            break;
         // A running service is stopped first, so this item always ends with a fresh start, after
         // which the running label is updated.
         case R.id.menu_action_service:
            if(ServiceHelper.isServiceRunning(this, RDServiceService.class)) {
               ServiceHelper.stopService(this, RDServiceService.class);
            }
            ServiceHelper.startService(this, RDServiceService.class);
            checkServiceRunning();
            break;
         case R.id.menu_action_register:
            reregister();
            break;
         case R.id.menu_action_rotate_keys:
            rotateKeys();
            break;
         case R.id.menu_action_about:
            ActivityHelper.startActivity(this, AboutActivity.class);
            break;
      }

      // Returns true for every id, including unknown ones, so no item falls through to the
      // superclass.
      return true;
   }

   @Subscribe
   public void onEvent(Event event) {
      // The status message is XML that is deserialized into ServiceStatus. Any failure is logged
      // and the views keep their earlier values, but the menu is still invalidated.
      if (event.getAction() == EventAction.STATUS) {
         try {
            ServiceStatus status = XmlUtils.deserialize(ServiceStatus.class, event.getMessage());
            lastStatus = status;

            UiHelper.setText(this, R.id.text_view_service_status, status.getStatus());
            // The environment's integer value indexes the environments_values string array, so the
            // array order must match those values.
            UiHelper.setText(this, R.id.text_view_service_environment, getResources().getStringArray(R.array.environments_values)[appSettings.getEnvironment().getValue()]);
            UiHelper.setText(this, R.id.text_view_device_status, status.getDeviceStatus());
            UiHelper.setText(this, R.id.text_view_device_model, status.getDeviceModel());
            UiHelper.setText(this, R.id.text_view_device_code, status.getDeviceCode());
            UiHelper.setText(this, R.id.text_view_device_serial_number, status.getDeviceSerialNumber());
            // Events are joined one per line with a leading newline; for example, events {"a","b"}
            // give "\na\nb", and an empty array sets an empty text.
            UiHelper.setText(this, R.id.text_view_events, status.getEvents().length > 0 ? "\n" + StringUtils.join("\n", status.getEvents()) : "", true, false);
         } catch (Exception e) {
            logger.error(e);
         }
         invalidateOptionsMenu();
      } else if (event.getAction() == EventAction.SHOW_INFO) {
         UiHelper.showInfoDialog(this, event.getMessage(), event.getAdditionalMessage());
      } else if (event.getAction() == EventAction.UPGRADE) {
         // The UPGRADE and UNINSTALL dialogs differ only in their button action: open the store
         // page through ActivityHelper, or dismiss the dialog and open the app's settings screen.
         UiHelper.showInfoDialog(this, event.getMessage(), event.getAdditionalMessage(),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     ActivityHelper.startGooglePlayActivity(MainActivity.this);
                  }
               }
         );
      } else if (event.getAction() == EventAction.UNINSTALL) {
         UiHelper.showInfoDialog(this, event.getMessage(), event.getAdditionalMessage(),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                     ActivityHelper.startAppSettingsConfigActivity(getApplicationContext());
                  }
               }
         );
      }
   }

   private void checkServiceRunning() {
      UiHelper.setText(this, R.id.text_view_service_running,
            (ServiceHelper.isServiceRunning(this, RDServiceService.class) ? getResources().getString(R.string.running) : getResources().getString(R.string.not_running)));
   }

   private void startRequestAlive() {
      // The period is in milliseconds; with an initial delay of 0, the first refresh runs
      // immediately.
      final long oneMinute = 60000;

      requestAliveTimer = new Timer();
      requestAliveTimer.scheduleAtFixedRate(
            new TimerTask() {

               public void run() {
                  try {
                     // Runs on the Timer's own thread. Every Throwable is caught because an
                     // uncaught one would end that thread and stop all later refreshes.
                     refresh();
                  } catch(Throwable tw) {
                     logger.error(tw.getMessage(), tw);
                  }
               }
            },
            0,
            oneMinute);
   }

   private void stopRequestAlive() {
      if(requestAliveTimer != null) {
         // A cancelled Timer cannot be rescheduled, which is why startRequestAlive always creates
         // a new one.
         requestAliveTimer.cancel();
      }
   }

   private void reregister() {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_RE_REGISTER));
   }

   private void rotateKeys() {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_ROTATE_KEYS));
   }

   /**
    * The status request is answered by a STATUS event handled in onEvent, while the running/not
    * running label is updated directly from the service check.
    */
   private void refresh() {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_STATUS));
      checkServiceRunning();
   }

   private void keepAlive() {
      eventBus.post(new Event(EventType.INFORMATION, EventAction.REQUEST_KEEP_ALIVE));
   }

   /**
    * Acts only when both an expiration date and a startup warning are configured. Because the
    * warning is then non-empty, the dialog shows the warning and the expiry sentence separated by
    * a blank line. The expiry sentence alone also goes into the events view.
    */
   private void showStartupWarning() {
      if(!StringUtils.isNullOrEmpty(ServiceConfig.getExpirationDate()) && !StringUtils.isNullOrEmpty(ServiceConfig.getStartupWarning())) {
         String warningText1 = ServiceConfig.getStartupWarning();
         String warningText2;
         // Past tense once the build has expired, future tense before.
         if(ServiceConfig.isExpired()) {
            warningText2 = "This version has expired on " + ServiceConfig.getExpirationDate() + " and is no more functional.";
         } else {
            warningText2 = "This version will expire on " + ServiceConfig.getExpirationDate() + ".";
         }

         String warningText;
         if(!StringUtils.isNullOrEmpty(warningText1) && !StringUtils.isNullOrEmpty(warningText1)) {
            warningText = warningText1 + "\r\n\r\n" + warningText2;
         } else if(!StringUtils.isNullOrEmpty(warningText1)) {
            warningText = warningText1;
         } else {
            warningText = warningText2;
         }

         if(!StringUtils.isNullOrEmpty(warningText2)) {
            UiHelper.setText(this, R.id.text_view_events, "\n" + warningText2);
         }

         UiHelper.showInfoDialog(this, "NOTICE", warningText);
      }
   }
}
