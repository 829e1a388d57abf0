/*
 * Service that turns a send request into alarms and an ongoing notification. onStartCommand passes
 * each intent that has an action to a TimerIntentTask. startTimer reads the repeat, numRepeats and
 * timer extras and builds a cancel PendingIntent aimed back at this service. It then builds the
 * notification text, using formatDuration and formatTime, and sets AlarmManager alarms that fire a
 * MessageService send intent. A single timer fires once at now plus timer. A repeating one fires
 * every timer milliseconds, and with a nonzero count a second alarm fires the cancel intent after
 * numRepeats times timer.
 */
package se.garlelin.hereiam;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.compat.notification.ExpandedTextStyle;
import com.compat.notification.NotificationBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerService extends Service {
	/**
	 * Seconds are dropped. For example, 5,400,000 ms is 5400 s, which gives 1 hour and (5400 -
	 * 3600) / 60 = 30 minutes, rendered as the hour text, the "and" text, then 30 minutes. Any
	 * value under 60,000 ms returns an empty string.
	 */
	static String formatDuration(long millis, Context context) {
		String duration = "";

		// get hours
		long hours = ((millis / 1000) / (3600)); // remaining millis divided by 1000 to get seconds, and then by
												 // 3600 to get hours
		long minutes = (((millis / 1000) - hours * 3600) / (60)); // what's left of the hours (ie, seconds) divided
																  // by 60 to get minutes

		if (hours > 0) {
			if (hours == 1) {
				duration += "" + hours + " " + context.getText(R.string.hour);
			}
			else {
				duration += "" + hours + " " + context.getText(R.string.hours);
			}
			if (minutes > 0) {
				// The connector is added only when both hours and minutes are nonzero, so 2 hours
				// exactly reads without a trailing "and".
				duration += " " + context.getText(R.string.general_and) + " ";
			}
		}
		if (minutes > 0) {
			if (minutes == 1) {
				duration += "" + minutes + " " + context.getText(R.string.minute);
			}
			else {
				duration += "" + minutes + " " + context.getText(R.string.minutes);
			}
		}

		return duration;
	}

	/**
	 * A null date gives an empty string. Otherwise the format follows the device's 24-hour
	 * setting, so 14:05:09 shows as 02:05:09 PM on a 12-hour device.
	 */
	final String formatTime(Date date) {
		return date != null ?
				(DateFormat.is24HourFormat(this) ? new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("hh:mm:ss a")).format(date) :
				"";
	}

	/**
	 * Schedules the message alarm (single or repeating), the optional cancel alarm, and shows the timer notification.
	 */
	static void startTimer(TimerService service, Intent intent, int appWidgetId) {
		boolean repeat = intent.getBooleanExtra("repeat", false);
		int numRepeats = intent.getIntExtra("numRepeats", 0);
		long timer = intent.getLongExtra("timer", 0L);
		long now = System.currentTimeMillis();
		// The start time in milliseconds serves as the notification tag and is appended to both
		// the cancel and send actions. Because the actions differ, each started timer gets its own
		// PendingIntents rather than matching an earlier one.
		String msgId = String.valueOf(now);
		long triggerAt = now + timer;
		Date triggerDate = new Date(triggerAt);
		// Only Jelly Bean and later get the expanded style with Cancel and Settings action
		// buttons; older versions use the plain branch below.
		boolean expandedNotification = AppInitializer.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent cancelIntent = new Intent("se.garlelin.hereiam.CANCEL_TIMER" + msgId);
		cancelIntent.setClass(service, TimerService.class);
		cancelIntent.putExtra("msgId", msgId);
		cancelIntent.putExtra("repeat", repeat);
		if (repeat) {
			// The notifId put here (31337 for repeating, 2 for single) is the same id used in
			// notify at the end, so the cancel intent carries the id paired with the msgId tag.
			cancelIntent.putExtra("notifId", 31337);
			if (numRepeats != 0) {
				// auto_cancel and the count are added only for a finite repeat; numRepeats 0 means
				// repeat without end.
				cancelIntent.putExtra("auto_cancel", true);
				cancelIntent.putExtra("numRepeats", numRepeats);
			}
		}
		else {
			cancelIntent.putExtra("notifId", 2);
		}
		cancelIntent.putExtra("appWidgetId", appWidgetId);
		PendingIntent cancelPendingIntent = PendingIntent.getService(service, 0, cancelIntent, 0);

		NotificationBuilder builder = new NotificationBuilder(service);
		builder.applyDefaults();
		builder.setOngoing(true);
		if (expandedNotification) {
			PendingIntent settingsPendingIntent = PendingIntent.getActivity(service, 0,
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			builder.addAction(R.drawable.ic_menu_close_clear_cancel, service.getText(R.string.general_cancel), cancelPendingIntent);
			builder.addAction(R.drawable.ic_menu_mylocation, service.getText(R.string.general_settings), settingsPendingIntent);
			String title;
			String text;
			if (repeat) {
				builder.prepareExpandedStyle();
				title = service.getText(R.string.message_timer_started).toString();
				if (numRepeats == 0) {
					text = service.getText(R.string.sending_every) + " " + formatDuration(timer, service) + ".";
				}
				else {
					text = service.getText(R.string.sending_every) + " " + formatDuration(timer, service) + " (" + numRepeats + " "
							+ service.getText(R.string.repetitions) + ").";
				}
				builder.setContentText(text);
			}
			else {
				builder.prepareExpandedStyle();
				title = service.getText(R.string.sending_at) + " " + service.formatTime(triggerDate);
				text = service.getText(R.string.timer_set_to) + " " + formatDuration(timer, service) + ".";
			}
			ExpandedTextStyle style = new ExpandedTextStyle().bigText(text);
			style.setBigContentTitle(title);
			builder.setStyle(style);
			builder.setContentText(text);
			builder.setContentTitle(title);
		}
		else {
			// Without action buttons, tapping the notification itself fires the cancel intent.
			builder.setContentIntent(cancelPendingIntent);
			if (repeat) {
				builder.setContentTitle(service.getText(R.string.touch_to_cancel));
				if (numRepeats == 0) {
					builder.setContentText(service.getText(R.string.sending_every) + " " + formatDuration(timer, service) + ".");
				}
				else {
					builder.setContentText(service.getText(R.string.sending_every) + " " + formatDuration(timer, service) + " (" + numRepeats + " "
							+ service.getText(R.string.repetitions) + ").");
				}
			}
			else {
				builder.setContentTitle(service.getText(R.string.touch_to_cancel));
				builder.setContentText(service.getText(R.string.sending_at) + " " + service.formatTime(triggerDate));
			}
		}
		builder.setTicker(service.getString(R.string.message_timer_started));
		builder.setPriority(Notification.PRIORITY_MAX);
		Notification notification = builder.build();

		// The send intent is built from the incoming intent by IntentBuilder for MessageService.
		// Its action includes the widget id and msgId, and it uses the widget id as request code
		// with FLAG_UPDATE_CURRENT.
		Intent sendIntent = IntentBuilder.build(intent, service, "se.garlelin.hereiam.SEND_MESSAGE" + appWidgetId + "#" + msgId, MessageService.class);
		// When both flags are set, only the last sender is attached, because this branch is
		// checked first.
		if (sendIntent.getBooleanExtra("useLastSmsSender", false)) {
			sendIntent.putExtra("lastSender", AppInitializer.getLastSmsSender(service));
		}
		else if (sendIntent.getBooleanExtra("useLastSmsRecipient", false)) {
			sendIntent.putExtra("lastRecipient", AppInitializer.getLastSmsRecipient(service));
		}
		sendIntent.putExtra("appWidgetId", appWidgetId);
		sendIntent.putExtra("msgId", msgId);
		PendingIntent sendPendingIntent = PendingIntent.getService(service, appWidgetId, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		if (repeat) {
			// With the initial_message preference, the first send fires immediately and then every
			// timer. Otherwise the first send waits until triggerAt.
			if (PreferenceManager.getDefaultSharedPreferences(service).getBoolean("initial_message", false)) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), timer, sendPendingIntent);
			}
			else {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, timer, sendPendingIntent);
			}
			if (numRepeats != 0) {
				// The product is long, since timer is long. For example, timer 600,000 ms with 3
				// repeats fires the cancel intent 1,800,000 ms from now.
				alarmManager.set(AlarmManager.RTC_WAKEUP, numRepeats * timer + System.currentTimeMillis(), cancelPendingIntent);
			}
		}
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, sendPendingIntent);
		}

		if (repeat) {
			notificationManager.notify(msgId, 31337, notification);
		}
		else {
			notificationManager.notify(msgId, 2, notification);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through started intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents that are null or have no action start no work, but the super result is still
		// returned.
		if (intent != null && intent.getAction() != null) {
			new TimerIntentTask(this, intent).execute();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
