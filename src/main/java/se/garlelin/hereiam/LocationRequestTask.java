/*
 * Posts a notification about an incoming request, with one way to ignore it and one way to send a
 * response, working in doInBackground off the main thread. From Jelly Bean on, an expanded
 * notification offers Dismiss, which starts SendByRequestService, and Accept, which starts
 * MessageService; older versions send the response when the body is tapped. The owning service
 * stops when the work ends, whether or not posting succeeded.
 */
package se.garlelin.hereiam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.compat.notification.ExpandedTextStyle;
import com.compat.notification.NotificationBuilder;

final class LocationRequestTask extends AsyncTask {
	private Context context;
	private Intent intent;
	final SendByRequestService service;

	public LocationRequestTask(SendByRequestService service, Context context, Intent intent) {
		this.service = service;
		this.context = context;
		this.intent = intent;
	}

	private Void showLocationRequest() {
		try {
			AppInitializer.initialize(service.getBaseContext());
			boolean showExpandedNotification = AppInitializer.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;

			Intent dismissIntent = new Intent(context, SendByRequestService.class);
			// Appending the widget id makes the action differ per widget, so the system treats
			// each widget's dismiss PendingIntent as distinct instead of reusing one.
			dismissIntent
					.setAction("se.garlelin.hereiam.IGNORE_SHARE_REQUEST"
							+ intent.getIntExtra("appWidgetId", 0));
			dismissIntent.putExtra("notificationTag", intent.getStringExtra("notificationTag"));
			PendingIntent dismissPendingIntent = PendingIntent.getService(context, 0, dismissIntent, 0);

			Intent responseIntent = IntentBuilder.build(intent, context, "se.garlelin.hereiam.SEND_MESSAGE"
									+ intent.getIntExtra("appWidgetId", 0), MessageService.class);
			// FLAG_ONE_SHOT lets this response PendingIntent be sent only once.
			PendingIntent responsePendingIntent = PendingIntent.getService(context, 0, responseIntent, PendingIntent.FLAG_ONE_SHOT);

			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationBuilder builder = new NotificationBuilder(service);

			String recipientName = intent.getStringExtra("contactName");
            String[] recipients = intent.getStringArrayExtra("editRecipients");
            // With a name N and recipients [R, ...] the text becomes "N (R)"; with no name it is
            // just R, and with no recipients R is empty.
            String recipient = (recipients != null && recipients.length > 0) ? recipients[0]
					: "";
			if (recipientName != null && recipientName.trim().length() > 0)
				recipient = recipientName + " (" + recipient + ")";

			// Auto-cancel is on only for the plain notification, where a tap on the body sends the
			// response.
			builder.setAutoCancel(!showExpandedNotification).setContentTitle(service.getText(R.string.location_request_header)).applyDefaults();
			// The ticker template's $1 placeholder is replaced with the recipient text built
			// above.
			builder.setTicker(service.getText(R.string.location_request_text).toString()
							.replace("$1", recipient));
			builder.setPriority(Notification.PRIORITY_MAX);
			if (showExpandedNotification) {
				String message = recipient + " "
						+ service.getText(R.string.requested_your_current_location);
				ExpandedTextStyle bigText = new ExpandedTextStyle().bigText(message);
				bigText.setBigContentTitle(service.getText(R.string.location_request_header));
				builder.setStyle(bigText);
				builder.setSubText(service.getText(R.string.expand_notification_info));
				builder.setContentText(message);
				builder.addAction(R.drawable.ic_menu_block,
						service.getText(R.string.general_dismiss),
						dismissPendingIntent);
				builder.addAction(R.drawable.ic_action_done,
						service.getText(R.string.general_accept),
						responsePendingIntent);
			} else {
				builder.setContentTitle(service.getText(R.string.touch_to_send_location));
				builder.setContentText(recipient + " "
								+ service.getText(R.string.requested_your_current_location));
				builder.setContentIntent(responsePendingIntent);
			}

			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			Notification notification = builder.build();
			// The tag from the incoming intent plus the fixed id 2 identify the notification, so a
			// second request with the same tag replaces the earlier notification instead of adding
			// another.
			manager.notify(intent.getStringExtra("notificationTag"), 2, notification);
		} finally {
			// Placed in finally, so the service stops even when building or posting throws.
			service.stopSelf();
		}

		return null;
	}

	protected final Object doInBackground(Object[] args) {
		return showLocationRequest();
	}
}
