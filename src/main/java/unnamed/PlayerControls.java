/*
 * Builds and posts the floating player's notification for a Service and removes it again. One
 * fixed id is used, so each show call replaces the previous notification and dismiss removes it.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.video.floatingtube2.R;
import com.video.floatingtube2.object.VideoObject;

/**
 * The floating player's notification: it shows the playing video and has a Close action that
 * sends "…notification.close" to the app.
 */
public class PlayerControls {
    /**
     * Shared by show and dismiss; because notify with the same id replaces the posted
     * notification, at most one is shown.
     */
    private static final int NOTIFICATION_ID = 1;

    private Service service;
    private NotificationManager notificationManager;

    public PlayerControls(Service service) {
        this.service = service;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts or updates the notification; afterScreenOff shows it as paused.
     */
    public void show(VideoObject video, boolean afterScreenOff) {
        Intent closeIntent = new Intent("com.float.usd.action.it.notification.close");
        // The package limits the close broadcast to receivers inside this app.
        closeIntent.setPackage(service.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of
        // creating another each time.
        PendingIntent closePending = PendingIntent.getBroadcast(service, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(video.getTitle())
                .setContentText(afterScreenOff ? "Paused" : service.getString(R.string.app_name))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", closePending);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void dismiss() {
        // Cancels by the same id; it has no effect when nothing is posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
