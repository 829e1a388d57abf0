/*
 * Turns SEND_MESSAGE intents from home-screen widgets into message sends. onHandleIntent works out
 * the widget id and any earlier notification tag from the action, then starts a MessageRunnable on
 * its own thread. sendForWidget merges the intent's extras over the widget's stored settings and
 * resolves the last SMS recipient or sender, then calls sendMessages. sendMessages posts a
 * progress notification and hands all remaining state to LocationFinder inside a ServiceHolder.
 * When no location search starts, it posts an error notification and calls
 * MessageRunnable.quitLooper itself. The static helpers clean phone numbers, format fix times and
 * attach a view-message action to a notification.
 */
package se.garlelin.hereiam;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.compat.notification.NotificationBuilder;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MessageService extends IntentService {

	public MessageService() {
		// IntentService uses this name for its worker thread.
		super("Share Where Message Service");
	}

	private static GoogleAnalyticsTracker tracker;

	// Strips separators from a phone number; null if it is empty or not dialable
	static String cleanPhoneNumber(String number) {
		// Null or all-blank input gives null. Otherwise spaces, hyphens, brackets, dots and other
		// separators are stripped, and every remaining character must be dialable (digits, '+',
		// '*', '#'). Example: "+46 (0)70-123" becomes "+46070123", while "070-12a" becomes null
		// because of the letter.
		if (number != null && number.trim().length() != 0) {
			String cleaned = number.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "")
					.replace("\u2014", "").replace("_", "").replace(",", "").replace("/", "").replace("\u2013", "");
			for (int i = 0; i < cleaned.length(); i++) {
				if (!PhoneNumberUtils.isReallyDialable(cleaned.charAt(i))) {
					return null;
				}
			}
			return cleaned;
		}
		return null;
	}

	/**
	 * A time of 0 means no time and gives null. The zone name follows daylight saving at the given
	 * instant, not at the current time, so an old winter fix keeps its winter zone name.
	 */
	static String formatTime(MessageService service, long time) {
		String formatted = null;
		if (time != 0L) {
			Date date = new Date(time);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(service);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(service);
			String datePart = dateFormat.format(date);
			String timePart = timeFormat.format(date);
			TimeZone zone = TimeZone.getDefault();
			String zoneName = zone.getDisplayName(zone.inDaylightTime(new Date(time)), TimeZone.SHORT);
			formatted = datePart + ", " + timePart + " " + zoneName;
			// Mark times older than one hour
			if (System.currentTimeMillis() - time > 3600000L) {
				formatted = "\u2621 " + formatted;
			}
		}
		return formatted;
	}

	private void sendMessages(
			int appWidgetId,
			String[] oRecipients,
			String message,
			boolean useLastSMSRecipient,
			boolean shareOther,
			boolean useLastSender,
			boolean shareSpecific,
			boolean skipLocation,
			Intent receivedIntent
	) {

		// The analytics block below follows the same steps as the settings screen, and its
		// failures are swallowed in the same way.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (settings.getBoolean("enable_analytics", true)) {
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.setSampleRate(100);
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pInfo.versionName;
					tracker.setProductVersion("HereIAm", version);
				} catch (PackageManager.NameNotFoundException e) {
					tracker.setProductVersion("HereIAm", "N/A");
				}
				tracker.startNewSession("UA-00000000-0", 20, this);
				tracker.trackPageView("/SendMessages");
				tracker.dispatch();
			} catch (Exception e) {
				// Ignore
			}
		}

		AppInitializer.initialize(getBaseContext());

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// A tag passed in by an earlier send identifies that send's progress notification, id 2,
		// which is cancelled before the new one is posted.
		String oldNotificationTag = receivedIntent.getStringExtra("notificationTag");

		if (oldNotificationTag != null && !oldNotificationTag.equals("")) {
			try {
				mNotificationManager.cancel(oldNotificationTag, 2);
			} catch (Exception e) {
				// Ignore
			}
		}

		// Adding the widget id and the current milliseconds gives each send its own tag, so
		// parallel sends do not overwrite each other's notifications.
		final String notificationTag = "widget_" + appWidgetId + "_" + System.currentTimeMillis();
		int apiVersion = AppInitializer.getSdkVersion();
		boolean notificationAPIAtLeast16 = (apiVersion >= Build.VERSION_CODES.JELLY_BEAN);

		ArrayList<LabelPair> failedRecipients = new ArrayList<LabelPair>();
		boolean isSendRequest = receivedIntent.getBooleanExtra("isSendRequest", false);

		StringBuilder errors = new StringBuilder();

		// With neither share mode on and no recipients, nothing can be sent, so a self-cancelling
		// error is posted under id 1 instead. Its text names the failed lookup of the last SMS
		// recipient or sender, or otherwise links to the settings.
		if (!shareOther && !shareSpecific && (oRecipients == null || oRecipients.length == 0)) {
			NotificationBuilder nBuilder = new NotificationBuilder(MessageService.this);

			nBuilder.setAutoCancel(true).setContentTitle(getString(R.string.no_recipient_added)).applyDefaults();
			nBuilder.setTicker((getString(R.string.no_recipient_added)));

			PendingIntent pIntent = PendingIntent.getActivity(MessageService.this, 0, new Intent(), 0);

			Notification notification;

			if (useLastSMSRecipient) {
				nBuilder.setContentText(getString(R.string.last_sms_recipient_error));
				nBuilder.setContentIntent(pIntent);
				notification = nBuilder.build();
			} else if (useLastSender) {
				nBuilder.setContentText(getString(R.string.last_sms_sender_error));
				nBuilder.setContentIntent(pIntent);
				notification = nBuilder.build();
			} else {
				nBuilder.setContentText(getString(R.string.check_app_settings));
				Intent notificationIntent = new Intent(this, HereIAmActivity.class);
				pIntent = PendingIntent.getActivity(MessageService.this, 0, notificationIntent, 0);
				nBuilder.addAction(R.drawable.ic_launcher, getString(R.string.general_settings), pIntent);
				nBuilder.setContentIntent(pIntent);
				notification = nBuilder.build();
			}

			mNotificationManager.notify(notificationTag, 1, notification);
			// No location search runs, so no ServiceHolder will end the MessageRunnable loop
			MessageRunnable.quitLooper();
		} else {
			String[] recipients = null;

			if (shareOther) {
				// Sharing with another app uses a single empty recipient as a placeholder.
				recipients = new String[1];
				recipients[0] = "";
			} else {
				// With shareSpecific the array stays all nulls, because the loop below only fills
				// it when neither share mode is on.
				recipients = new String[oRecipients.length];
			}

			if (!shareOther && !shareSpecific) {
				for (int i = 0; i < oRecipients.length; i++) {
					// Entries may carry a display name before a "%%%" marker, and only the part
					// after it is kept. Example: "Label%%%0701234" becomes "0701234", and an entry
					// without the marker is kept as it is.
					int iNameEndIndex = oRecipients[i].indexOf("%%%");

					if (iNameEndIndex != -1) {
						recipients[i] = oRecipients[i].substring(iNameEndIndex + 3);
					} else {
						recipients[i] = oRecipients[i];
					}
				}
			}

			NotificationBuilder nBuilder = new NotificationBuilder(MessageService.this);

			nBuilder.setContentTitle(skipLocation ? getString(R.string.sending_message) : getString(R.string.creating_message)).applyDefaults();
			nBuilder.setContentText(skipLocation ? "" : getString(R.string.retrieving_current_location));
			nBuilder.setTicker((getString(R.string.sending_started)));
			// The progress notification is ongoing, so it cannot be dismissed while the location
			// search runs.
			nBuilder.setOngoing(true);
			nBuilder.prepareExpandedStyle();
			nBuilder.setContentIntent(PendingIntent.getActivity(MessageService.this, 0, new Intent(), 0));

			Notification notification = nBuilder.build();
			mNotificationManager.notify(notificationTag, 2, notification);

			LocationFinder locationFinder = new LocationFinder();

			// ServiceHolder carries everything needed after the search, including the tag, the
			// builder and the lists that collect errors and failed recipients. requestLocation
			// reports whether a search actually started.
			boolean startedToSearch = locationFinder.requestLocation(this, new ServiceHolder(this, message, settings, skipLocation, receivedIntent, notificationTag, appWidgetId, notificationAPIAtLeast16, mNotificationManager, shareOther, shareSpecific, recipients, nBuilder, errors, failedRecipients, oRecipients, isSendRequest), skipLocation);
			// requestLocation returned false: no search started, so the user is pointed at the
			// location source settings.
			if (!startedToSearch) {
				Log.w("HereIAM", "No location service available");
				PendingIntent pendingSettings = PendingIntent.getActivity(this, 0, new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				nBuilder = new NotificationBuilder(this);
				nBuilder.setContentIntent(pendingSettings);
				nBuilder.setAutoCancel(true);
				nBuilder.setPriority(Notification.PRIORITY_MAX);
				nBuilder.setTicker(getText(R.string.sending_failed));
				// From API 16 the settings link is an action button. On older versions the content
				// text tells the user to touch the notification, which opens the same settings
				// screen.
				if (notificationAPIAtLeast16) {
					nBuilder.setContentTitle(getText(R.string.sending_failed)).applyDefaults();
					nBuilder.setContentText(getText(R.string.no_location_service));
					nBuilder.addAction(R.drawable.ic_menu_mylocation, getText(R.string.general_settings), pendingSettings);
				} else {
					nBuilder.setContentTitle(getText(R.string.no_location_service)).applyDefaults();
					nBuilder.setContentText(getText(R.string.touch_to_edit_settings));
				}

				notification = nBuilder.build();

				// Posting with the same tag and id 2 replaces the progress notification instead of
				// adding a second one.
				mNotificationManager.notify(notificationTag, 2, notification);
				MessageRunnable.quitLooper();
			}
		}
	}

	// Lets the notification open the generated message in MessageViewer
	static void addViewMessageAction(MessageService service, NotificationBuilder nBuilder, String notificationTag, String message, String subject, boolean addAction) {
		Intent intent = new Intent(service, MessageViewer.class);
		// Pending intents are matched by action, not by extras. With request code 0 and no flags,
		// a shared action would reuse the first pending intent and show an old message, so the tag
		// makes each one distinct.
		intent.setAction("se.garlelin.hereiam.viewmessage." + notificationTag);
		intent.putExtra("subject", subject);
		intent.putExtra("message", message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(service, 0, intent, 0);
		nBuilder.setContentIntent(pIntent);
		// Without the action only tapping the notification opens the message. With it, a button is
		// added and the priority is raised.
		if (addAction) {
			nBuilder.addAction(R.drawable.ic_menu_view, service.getString(R.string.view_message), pIntent);
			nBuilder.setPriority(Notification.PRIORITY_HIGH);
		}
	}

	protected final void sendForWidget(int appWidgetId, Intent intent) {

		// These stored widget settings are fallbacks; each extra read below overrides its matching
		// setting when present.
		String message = WidgetConfigureActivity.getMessage(this, appWidgetId);
		String[] recipients = WidgetConfigureActivity.getNumbers(this, appWidgetId);

		String[] messageRecipients = intent.getStringArrayExtra("editRecipients");
		String editMessage = intent.getStringExtra("editMessage");

		boolean useLastSmsRecipient = intent.getBooleanExtra("useLastSmsRecipient", WidgetConfigureActivity.getLastSmsRecipient(this, appWidgetId));
		boolean useLastSmsSender = intent.getBooleanExtra("useLastSmsSender", WidgetConfigureActivity.getLastSmsSender(this, appWidgetId));

		boolean shareOther = intent.getBooleanExtra("shareOther", WidgetConfigureActivity.getShareOther(this, appWidgetId));
		boolean shareSpecific = intent.getBooleanExtra("shareSpecific", WidgetConfigureActivity.getShareSpecific(this, appWidgetId));
		boolean skipLocation = intent.getBooleanExtra("skipLocation", WidgetConfigureActivity.getSkipLocation(this, appWidgetId));

		if (messageRecipients == null || messageRecipients.equals("")) {
			messageRecipients = recipients;
		}

		if (useLastSmsRecipient) {
			// The LabelPair passed in the intent comes first, then the one stored by
			// AppInitializer. A missing pair or a missing number leaves an empty array, which ends
			// in the no-recipient notification unless a share mode is on.
			LabelPair lp = (LabelPair) intent.getSerializableExtra("lastRecipient");
			if (lp == null) {
				lp = AppInitializer.getLastSmsRecipient(this);
			}
			if (lp == null || lp.getDetail() == null) {
				messageRecipients = new String[0];
			} else {
				if (lp.getLabel() != null && lp.getLabel().trim().length() > 0) {
					messageRecipients = new String[1];
					// Hyphens are removed from the number, and the label is kept ahead of the
					// "%%%" marker that sendMessages strips off again. Example: label "Label" with
					// "070-123" becomes "Label%%%070123".
					messageRecipients[0] = lp.getLabel() + "%%%" + lp.getDetail().replace("-", "");
				} else {
					messageRecipients = new String[1];
					messageRecipients[0] = lp.getDetail().replace("-", "");
				}
			}
		} else if (useLastSmsSender) {
			// Same resolution as for the last recipient, but using the last SMS sender.
			LabelPair lp = (LabelPair) intent.getSerializableExtra("lastSender");
			if (lp == null) {
				lp = AppInitializer.getLastSmsSender(this);
			}
			if (lp == null || lp.getDetail() == null) {
				messageRecipients = new String[0];
			} else {
				if (lp.getLabel() != null && lp.getLabel().trim().length() > 0) {
					messageRecipients = new String[1];
					messageRecipients[0] = lp.getLabel() + "%%%" + lp.getDetail().replace("-", "");
				} else {
					messageRecipients = new String[1];
					messageRecipients[0] = lp.getDetail().replace("-", "");
				}
			}
		}

		// An edited message overrides the stored one. If both are null an empty string is sent,
		// and any other message is trimmed.
		if (editMessage == null) {
			editMessage = message;
		}

		sendMessages(appWidgetId, messageRecipients, (editMessage == null ? "" : editMessage.trim()), useLastSmsRecipient, shareOther, useLastSmsSender, shareSpecific, skipLocation, intent);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void onHandleIntent(Intent intent) {
		// Only actions starting with the SEND_MESSAGE prefix are handled, and anything else is
		// ignored.
		if (intent == null || intent.getAction() == null || !intent.getAction().startsWith("se.garlelin.hereiam.SEND_MESSAGE")) {
			return;
		}

		String notificationTag = "";
		String action = intent.getAction();

		// The action has the form prefix + widget id + optional "#" + tag. Example:
		// "se.garlelin.hereiam.SEND_MESSAGE7#widget_7_123" gives the tag "widget_7_123". The tag
		// is only used when the split yields exactly two parts.
		if (action.contains("#")) {
			String[] parts = action.split("#");
			if (parts.length == 2) {
				notificationTag = parts[1];
			}
		}

		Bundle extras = intent.getExtras();

		// Without extras nothing happens, even when the action contains a widget id.
		if (extras != null) {
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Falls back to the number after the prefix, e.g. "...SEND_MESSAGE12#tag" gives 12.
				// The remainder before any '#' must parse as an integer, otherwise
				// NumberFormatException is thrown.
				appWidgetId = Integer.valueOf(action.split("#")[0].replace("se.garlelin.hereiam.SEND_MESSAGE", ""));
			}

			// If the fallback parse also yields INVALID_APPWIDGET_ID, nothing is sent.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				if (notificationTag != null && !notificationTag.equals("")) {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// This removes the progress notification of the send whose tag came in the
					// action.
					mNotificationManager.cancel(notificationTag, 2);
				}

				MessageRunnable messageRunnable = new MessageRunnable(this, appWidgetId, intent);
				// The runnable gets its own thread instead of running on the IntentService worker,
				// which stops once onHandleIntent returns.
				new Thread(messageRunnable).start();
			}
		}
	}
}
