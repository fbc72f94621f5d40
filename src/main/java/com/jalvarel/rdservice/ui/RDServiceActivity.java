/*
 * Base dialog-style activity for RD service requests. It sizes its window and a finger animation
 * to the screen, copies the best-fitting GIF from the raw resources into a cache folder and plays
 * it, then runs StartupHelper. If startup succeeds and shouldAskPermissions reports nothing left
 * to ask, it calls the onCreateCompletion hook that subclasses override; otherwise it finishes
 * with RESULT_CANCELED. Subclasses answer through sendReply or sendCancel, which both set the
 * result and finish. The back button is ignored, so it cannot dismiss the dialog.
 */
package com.jalvarel.rdservice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.PermissionUtils;
import com.jalvarel.rdservice.ui.controls.GifImageView;
import com.jalvarel.rdservice.ui.helpers.StartupHelper;
import com.jalvarel.rdservice.ui.helpers.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class RDServiceActivity extends Activity {
   private final static String TAG = "RDServiceActivity";

   // Aspect ratio width / height
   final float aspectRatio = 0.75f;

   /**
    * fileNames, resourceIDs and widths are parallel arrays in ascending width order; one index
    * selects the same variant in all three.
    */
   final String[] fileNames = {
         "finger_anim_72x96.gif",
         "finger_anim_144x192.gif",
         "finger_anim_288x384.gif",
   };

   final int[] resourceIDs = {
         R.raw.finger_anim_72x96,
         R.raw.finger_anim_144x192,
         R.raw.finger_anim_288x384,
   };

   final int widths[] = {
         72,
         144,
         288
   };

   private Logger logger = Log4jHelper.getLogger(RDServiceDeviceInfoActivity.class);
   /**
    * Static, so it is shared by every instance in the process. The first successful copy in a
    * process is forced even if a cached file exists; later activities reuse the cached file when
    * it is present.
    */
   private static boolean gifFileNotCopiedYet = true;
   private File file;
   private GifImageView gifImageView;
   private StartupHelper startupHelper;

   private boolean isCanceled;

   protected EventBus eventBus;

   /**
    * The helper is created in the constructor, before onCreate, and is bound to this activity.
    */
   public RDServiceActivity() {
      startupHelper = new StartupHelper(this);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_rd);

      int widthDevice = getResources().getDisplayMetrics().widthPixels;
      int heightDevice = getResources().getDisplayMetrics().heightPixels;

      // Set activity window width to 85% of the width of screen and height (dialog height) to wrap_content
      int windowWidth = (int)  (widthDevice * 0.85);
      getWindow().setLayout(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

      // Set dialog GIF image width to be 33.3% of screen.width and height (ratio fixed by the size of the raw GIF files)
      gifImageView = findViewById(R.id.finger_anim);

      // Fits the largest 3:4 box within 33.3% of the width and 40% of the height. For a 1080x1920
      // screen this gives 359 by 768; since 768*0.75=576 is greater than 359, the height shrinks
      // to (int)(359/0.75)=478, giving 359x478.
      int gifFitWidthPx = (int) (widthDevice * 0.333);
      int gifFitHeightPx = (int) (heightDevice * 0.4);

      if ((gifFitHeightPx * aspectRatio) > gifFitWidthPx){
         gifFitHeightPx = (int) (gifFitWidthPx/aspectRatio);
      }
      else{
         gifFitWidthPx = (int) (gifFitHeightPx * aspectRatio);
      }

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gifFitWidthPx, gifFitHeightPx);
      gifImageView.setLayoutParams(params);

      // Pick the smallest GIF that is at least as wide as the view
      int resourceIndex = fileNames.length - 1;
      // Scans from the widest variant down, moving the index while the view still fits the next
      // smaller width, and stops at the first one that is too narrow. For a width of 120, the scan
      // picks 288, then 144, then stops at 72, giving index 1. A width over 288 keeps the largest.
      for(int i = fileNames.length - 1; i >= 0; i--) {
         if (gifFitWidthPx <= widths[i])
         {
            resourceIndex = i;
         }
         else{
            break;
         }
      }

      // On failure the file stays null and no animation plays. The flag is cleared only after a
      // successful copy, so a later activity retries with a forced copy.
      file = getGifFile(fileNames[resourceIndex], resourceIDs[resourceIndex], gifFileNotCopiedYet);
      if(file != null) {
         gifFileNotCopiedYet = false;
         gifImageView.setFile(file);
         gifImageView.play();
      }

      eventBus = EventBus.getDefault();
      eventBus.register(this);

      UiHelper.setExpandable(this, R.id.text_view_progress);

      Log.d(TAG, "onCreate - before startup");
      // A successful startup that still reports permissions to ask also cancels, so
      // onCreateCompletion runs only when startup succeeded and no permission remains to ask.
      startupHelper.startup(new Runnable() {
         @Override
         public void run() {
            Log.d(TAG, String.format("onCreate - startup result: %b", startupHelper.isSuccess()));
            if(startupHelper.isSuccess()) {
               if(PermissionUtils.shouldAskPermissions(RDServiceActivity.this, ServiceConfig.PERMISSIONS)) {
                  Log.e(TAG, String.format("onCreate - still hasn't got the permissions, canceling the intent"));
                  sendCancel();
               } else {
                  Log.d(TAG, String.format("onCreate - startup succeeded"));
                  onCreateCompletion();
               }
            } else {
               Log.e(TAG, String.format("onCreate - startup failed, canceling the intent"));
               sendCancel();
            }
         }
      });
   }

   /**
    * Empty hook; subclasses override it to check the intent and post their request.
    */
   protected void onCreateCompletion() { }

   @Override
   @SuppressLint("NewApi")
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Forwarded so StartupHelper receives the outcome of the permission requests.
      startupHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      GifImageView.stopAll();

      if(eventBus != null) {
         eventBus.unregister(this);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stopped here and in onDestroy; onResume restarts the animation only when a GIF file was
      // prepared.
      GifImageView.stopAll();
   }

   @Override
   protected void onResume() {
      super.onResume();

      if(file != null) {
         gifImageView.play();
      }
   }

   @Override
   public void onBackPressed() {
      // disable back button
      return;
   }

   protected void sendReply(Intent data) {
      setResult(RESULT_OK, data);
      logger.debug("RDServiceActivity - sending RESULT_OK");
      finish();
   }

   protected void sendCancel() {
      // Recorded before finishing so that subclasses can check isCanceled and skip posting a
      // request after a cancel.
      isCanceled = true;

      Intent data = new Intent();
      setResult(RESULT_CANCELED, data);
      logger.debug("RDServiceActivity - sending RESULT_CANCELED");
      finish();
   }

   public boolean isCanceled() {
      return isCanceled;
   }

   /**
    * Copies the raw resource in 1 KB chunks into the gif-cache folder under the app cache dir,
    * when forced or when the file is missing. It returns the file, or null if the copy fails, in
    * which case the partly written file is deleted.
    */
   private File getGifFile(String fileName, int resourceID, boolean forceCopy) {
      File gifCache = getDir(getCacheDir(), "gif-cache");
      File file = new File(gifCache, fileName);
      if(forceCopy || !file.exists()) {
         InputStream in = null;
         OutputStream out = null;

         try {
            in = getResources().openRawResource(resourceID);
            out = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) != -1) {
               out.write(buff, 0, read);
            }

            in.close();
            out.close();
         } catch (Exception e) {
            Log.e(TAG, "Copying GIF file", e);
            // Cleanup errors are ignored; the caller learns of the failure only through the null
            // return.
            try {
               in.close();
               out.close();
               file.delete();
            } catch (Exception e1) {
               // do nothing
            }

            file = null;
         }
      }

      return file;
   }

   /**
    * Creates the folder on first use and places an empty .nomedia file in it so media scanners
    * skip the GIFs; returns null if the folder cannot be created.
    */
   private File getDir(File parent, String name) {
      File file = new File(parent, name);
      if(!file.exists()) {
         if(!file.mkdir()) {
            Log.w(TAG, "Failed to create dir " + name);
            file = null;
         } else {
            // Make sure that the GIF mime type files are not included in the Gallery
            try {
               new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
               Log.w(TAG, "Failed to create .nomedia in " + name);
            }
         }
      }

      return file;
   }
}
