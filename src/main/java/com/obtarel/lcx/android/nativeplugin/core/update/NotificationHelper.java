package com.obtarel.lcx.android.nativeplugin.core.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.obtarel.lcx.android.nativeplugin.core.R;

/**
 * The notification that shows the progress of the update download, in the layout
 * lcx_update_notificationbar_ui.
 */
public class NotificationHelper {
    public static final int NOTIFICATION_ID = 0x1CD0;
    private static final String CHANNEL_ID = "lcx_update";
    private static final int MAX_PERCENT = 100;
    private static final NotificationHelper instance = new NotificationHelper();

    private NotificationManager notificationManager;
    private Notification.Builder builder;
    private RemoteViews remoteViews;
    private int shownPercent;

    private NotificationHelper() {}

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * Posts the notification at 0%. From API 26 it goes to a low-importance channel, created here.
     */
    public void showNotification(Context context, int id) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.lcx_update_notification_title_content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.lcx_update_notificationbar_ui);
        builder.setSmallIcon(R.drawable.lcx_dena_small_icon)
                .setColor(context.getResources().getColor(R.color.lcx_notification_accent_color))
                .setContentTitle(title)
                .setContent(remoteViews)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        shownPercent = -1;
        updateProcess(context, id, 0, 0);
    }

    /**
     * Shows done out of total as a percentage. The notification is posted again only when the
     * percentage changes.
     */
    public void updateProcess(Context context, int id, int done, int total) {
        int percent = total > 0 ? (int) (done * (long) MAX_PERCENT / total) : 0;
        if (percent == shownPercent) {
            return;
        }
        shownPercent = percent;
        remoteViews.setProgressBar(R.id.lcx_update_pb, MAX_PERCENT, percent, false);
        remoteViews.setTextViewText(R.id.lcx_update_percent, percent + "%");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Removes the notification through the manager of the last showNotification; does nothing
     * before one.
     */
    public void cancel(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }
}
