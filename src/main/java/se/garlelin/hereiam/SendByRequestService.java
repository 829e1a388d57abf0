package se.garlelin.hereiam;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Handles send and ignore intents for send-by-request. Anything else stops the service.
 */
public class SendByRequestService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by prefix, so suffixed actions are accepted too.
        if (intent == null || intent.getAction() == null || !intent.getAction().startsWith("se.garlelin.hereiam.SEND_MESSAGE")) {
            // Check first if this is an IGNORE intent.
            if (intent != null && intent.getAction() != null && intent.getAction().startsWith("se.garlelin.hereiam.IGNORE_SHARE_REQUEST")) {
                NotificationManager notificationManager = (NotificationManager) this
                        .getSystemService(NOTIFICATION_SERVICE);
                // Cancels the notification with id 2 under the tag carried in the intent.
                notificationManager.cancel(intent.getStringExtra("notificationTag"), 2);
            }
            stopSelf();
        } else {
            final Context context = this;
            // Start LocationRequestTask
            LocationRequestTask locator = new LocationRequestTask(this, context, intent);
            locator.execute();
        }
        // START_STICKY may restart the service with a null intent, which the first branch handles
        // by stopping.
        return START_STICKY;
    }
}
