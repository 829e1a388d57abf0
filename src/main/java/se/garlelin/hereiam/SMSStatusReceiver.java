package se.garlelin.hereiam;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.compat.notification.NotificationBuilder;

/**
 * Sent status of an SMS from LocationSendTask. A failed send gets a notification naming the
 * recipient; a successful one was already counted there.
 */
public class SMSStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() == Activity.RESULT_OK) {
			return;
		}
		String name = intent.getStringExtra("name");
		String recipient = intent.getStringExtra("number");
		if (name != null && name.trim().length() > 0) {
			recipient = name + " (" + recipient + ")";
		}
		String text = context.getString(R.string.failed_to_send_sms_to) + " " + recipient;
		NotificationBuilder builder = new NotificationBuilder(context);
		builder.setAutoCancel(true).setContentTitle(context.getString(R.string.sending_failed)).applyDefaults();
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
		// The action names the number, so each recipient keeps one notice, however many parts failed
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getAction(), 1,
				builder.build());
	}
}
