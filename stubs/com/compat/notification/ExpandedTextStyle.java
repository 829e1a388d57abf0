// A small stand-in for a notification-compat library that is not served: only the members the
// app calls, handed on to android.app.Notification.BigTextStyle.
package com.compat.notification;

import android.app.Notification;

public class ExpandedTextStyle extends Notification.BigTextStyle {

	@Override
	public ExpandedTextStyle bigText(CharSequence text) {
		super.bigText(text);
		return this;
	}
}
