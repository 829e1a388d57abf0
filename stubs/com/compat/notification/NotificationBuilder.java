// A small stand-in for a notification-compat library that is not served: only the members the
// app calls, handed on to android.app.Notification.Builder.
package com.compat.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationBuilder {

	private final Context context;
	private final Notification.Builder builder;

	public NotificationBuilder(Context context) {
		this.context = context;
		builder = new Notification.Builder(context);
	}

	// The app's icon as the small icon
	public NotificationBuilder applyDefaults() {
		builder.setSmallIcon(context.getApplicationInfo().icon);
		return this;
	}

	// Notification.Builder takes a style directly, so there is nothing to prepare
	public NotificationBuilder prepareExpandedStyle() {
		return this;
	}

	public NotificationBuilder setOngoing(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}

	public NotificationBuilder setAutoCancel(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
		return this;
	}

	public NotificationBuilder setContentTitle(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public NotificationBuilder setContentText(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public NotificationBuilder setTicker(CharSequence ticker) {
		builder.setTicker(ticker);
		return this;
	}

	public NotificationBuilder setSubText(CharSequence text) {
		builder.setSubText(text);
		return this;
	}

	// Priorities came with API 16; older versions ignore them
	public NotificationBuilder setPriority(int priority) {
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setPriority(priority);
		}
		return this;
	}

	public NotificationBuilder setContentIntent(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	// Action buttons came with API 16; older versions leave them out
	public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
		if (Build.VERSION.SDK_INT >= 16) {
			builder.addAction(icon, title, intent);
		}
		return this;
	}

	public NotificationBuilder setStyle(Notification.Style style) {
		builder.setStyle(style);
		return this;
	}

	public NotificationBuilder setSound(Uri sound) {
		builder.setSound(sound);
		return this;
	}

	public Notification build() {
		return builder.getNotification();
	}
}
