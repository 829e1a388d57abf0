/*
 * Acts as the LocationCallback for one send: it holds the values MessageService gathered until a
 * location arrives. It then hands every field but context, together with itself and that location,
 * to a LocationSendTask on a fresh thread. The task can still reach context through the holder,
 * because that field alone is not private. Once the thread has started, the calling thread's
 * Looper is ended.
 */
package se.garlelin.hereiam;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.compat.notification.NotificationBuilder;

import java.util.ArrayList;

/**
 * Receives the location for one send and hands it, with what MessageService gathered, to a
 * LocationSendTask on a new thread.
 */
final class ServiceHolder extends LocationCallback {

	/**
	 * Package-visible rather than private, so LocationSendTask, which receives this holder, can
	 * reach the service through it.
	 */
	final MessageService context;
	private final String message;
	private final SharedPreferences prefs;
	private final boolean skipLocation;
	private final Intent intent;
	private final String notificationTag;
	private final int appWidgetId;
	private final boolean notificationAPIAtLeast16;
	private final NotificationManager notificationManager;
	private final boolean shareOther;
	private final boolean shareSpecific;
	private final String[] recipients;
	private final NotificationBuilder notificationBuilder;
	/**
	 * errors and failedRecipients are the very objects passed in, not copies, so anything the task
	 * appends is seen by every other holder of these references.
	 */
	private final StringBuilder errors;
	private final ArrayList<LabelPair> failedRecipients;
	private final String[] contacts;
	private final boolean byRequest;

	ServiceHolder(MessageService context, String message, SharedPreferences prefs, boolean skipLocation, Intent intent,
			String notificationTag, int appWidgetId, boolean notificationAPIAtLeast16, NotificationManager notificationManager,
			boolean shareOther, boolean shareSpecific, String[] recipients, NotificationBuilder notificationBuilder,
			StringBuilder errors, ArrayList<LabelPair> failedRecipients, String[] contacts, boolean byRequest) {
		this.context = context;
		this.message = message;
		this.prefs = prefs;
		this.skipLocation = skipLocation;
		this.intent = intent;
		this.notificationTag = notificationTag;
		this.appWidgetId = appWidgetId;
		this.notificationAPIAtLeast16 = notificationAPIAtLeast16;
		this.notificationManager = notificationManager;
		this.shareOther = shareOther;
		this.shareSpecific = shareSpecific;
		this.recipients = recipients;
		this.notificationBuilder = notificationBuilder;
		this.errors = errors;
		this.failedRecipients = failedRecipients;
		this.contacts = contacts;
		this.byRequest = byRequest;
	}

	/**
	 * With skipLocation the task gets no location and sends without the retry notice. The search is
	 * over, so the MessageRunnable thread it ran on may end.
	 */
	@Override
	public void onLocation(Location location) {
		new Thread(new LocationSendTask(this, message, prefs, location, skipLocation, intent, notificationTag, appWidgetId,
				notificationAPIAtLeast16, notificationManager, shareOther, shareSpecific, recipients, notificationBuilder, errors,
				failedRecipients, contacts, byRequest)).start();
		// Runs on the thread that delivered the location. If that is a MessageRunnable thread, its
		// loop returns and the thread ends, while the send carries on in the thread just started.
		// On the main thread this does nothing.
		MessageRunnable.quitLooper();
	}
}
