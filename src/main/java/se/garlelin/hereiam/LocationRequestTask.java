package se.garlelin.hereiam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

/**
 * Posts the location-request notification in the background, then stops the service.
 */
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
			// API 16 (JELLY_BEAN) and later attach both the dismiss and the response intents.
			// Older versions attach only the response intent.
			boolean showExpandedNotification = AppInitializer.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;

			Intent dismissIntent = new Intent(context, SendByRequestService.class);
			// The widget id is appended to the action because PendingIntent matching ignores
			// extras. With request code 0, each widget therefore keeps its own intent. A missing
			// id gives the suffix 0.
			dismissIntent
					.setAction("se.garlelin.hereiam.IGNORE_SHARE_REQUEST"
							+ intent.getIntExtra("appWidgetId", 0));
			// Carries the same tag the notification is posted under below.
			dismissIntent.putExtra("notificationTag", intent.getStringExtra("notificationTag"));
			PendingIntent dismissPendingIntent = PendingIntent.getService(context, 0, dismissIntent, 0);

			Intent responseIntent = IntentBuilder.buildServiceIntent(intent, context, "se.garlelin.hereiam.SEND_MESSAGE"
									+ intent.getIntExtra("appWidgetId", 0), MessageService.class);
			// FLAG_ONE_SHOT lets the response intent be sent only once.
			PendingIntent responsePendingIntent = PendingIntent.getService(context, 0, responseIntent, PendingIntent.FLAG_ONE_SHOT);

			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			com.a.a.c builder = new com.a.a.c(service);

			String recipientName = intent.getStringExtra("contactName");
            String[] recipients = intent.getStringArrayExtra("editRecipients");
            // Uses the first recipient, or an empty string if there is none. With a non-blank
            // contact name "A" and recipient "123", the result is "A (123)".
            String recipient = (recipients != null && recipients.length > 0) ? recipients[0]
					: "";
			if (recipientName != null && recipientName.trim().length() > 0)
				recipient = (String) recipientName + " (" + recipient + ")";

			builder.b(!showExpandedNotification).a(service.getText(R.string.location_request_header)).a();
			// Every "$1" in the text is replaced by the recipient.
			builder.c(service.getText(R.string.location_request_text).toString()
							.replace("$1", recipient));
			builder.a(2);
			if (showExpandedNotification) {
				String message = recipient + " "
						+ service.getText(R.string.requested_your_current_location);
				com.a.a.b bigText = new com.a.a.b().a(message);
				bigText.b(service.getText(R.string.location_request_header));
				builder.a(bigText);
				builder.d(service.getText(R.string.expand_notification_info));
				builder.b(message);
				builder.a(R.drawable.ic_menu_block,
						service.getText(R.string.general_dismiss),
						dismissPendingIntent);
				builder.a(R.drawable.ic_action_done,
						service.getText(R.string.general_accept),
						responsePendingIntent);
			} else {
				builder.a(service.getText(R.string.touch_to_send_location));
				builder.b(recipient + " "
								+ service.getText(R.string.requested_your_current_location));
				builder.a(responsePendingIntent);
			}

			builder.a(Settings.System.DEFAULT_NOTIFICATION_URI);
			Notification notification = builder.d();
			// Tag plus id 2 identify the notification. A later notify with the same pair replaces
			// it.
			manager.notify(intent.getStringExtra("notificationTag"), 2, notification);
		} finally {
			// Runs even if building the notification throws, so a failure still stops the service.
			service.stopSelf();
		}

		return null;
	}

	protected final Object doInBackground(Object[] args) {
		return showLocationRequest();
	}
}
