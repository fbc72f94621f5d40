/*
 * Static helpers for text views, dialogs and the service's ongoing notification. Text and dialog
 * calls post their work to the activity's UI thread, so worker threads can use them; setExpandable
 * touches the view directly and so must run on the UI thread. createNotification registers the
 * channel on Android O and later before building the notification.
 */
package com.jalvarel.rdservice.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.jalvarel.rdservice.R;

/**
 * View updates from any thread: each is run on the activity's UI thread, because EventBus calls
 * subscribers on the thread that posted.
 */
public final class UiHelper {
    /**
     * The folded height, and also the value the click listener compares against to tell whether
     * the view is folded.
     */
    private static final int COLLAPSED_LINES = 10;

    public static void setText(Activity activity, int id, String text) {
        setText(activity, id, text, false, false);
    }

    /**
     * With append the text is added to what is shown, otherwise it replaces it; scrollToTop then
     * resets the view's scroll to the top.
     */
    public static void setText(final Activity activity, final int id, final String text, final boolean scrollToTop, final boolean append) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up when the task runs on the UI thread, not when setText is
                // called.
                TextView textView = activity.findViewById(id);
                if (append) {
                    textView.append(text);
                } else {
                    textView.setText(text);
                }
                if (scrollToTop) {
                    textView.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Shows the first lines of the text; a tap shows it whole, another tap folds it again.
     */
    public static void setExpandable(Activity activity, int id) {
        final TextView textView = activity.findViewById(id);
        textView.setMaxLines(COLLAPSED_LINES);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on the current limit: 10 lines become unlimited, any other limit goes
                // back to 10.
                textView.setMaxLines(textView.getMaxLines() == COLLAPSED_LINES ? Integer.MAX_VALUE : COLLAPSED_LINES);
            }
        });
    }

    public static void showInfoDialog(Activity activity, String title, String message) {
        showInfoDialog(activity, title, message, null);
    }

    public static void showInfoDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        // With a null onOk the button only dismisses the dialog.
        show(activity, new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, onOk));
    }

    public static void showInfoDialog(Activity activity, String title, View view) {
        show(activity, new AlertDialog.Builder(activity).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null));
    }

    /**
     * The builder is made on the caller's thread; only showing the dialog is moved to the UI
     * thread.
     */
    private static void show(Activity activity, final AlertDialog.Builder builder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    public static NotificationCompat.Builder createNotification(Context context, String channelId, String ticker, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not fail, so this runs on every call; an
            // existing channel keeps its importance.
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        // Ongoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(R.string.app_name))
                .setTicker(ticker)
                .setContentText(content)
                .setOngoing(true);
    }
}
