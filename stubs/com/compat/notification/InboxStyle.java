// A small stand-in for a notification-compat library that is not served: only the members the
// app calls, handed on to android.app.Notification.InboxStyle.
package com.compat.notification;

import android.app.Notification;

public class InboxStyle extends Notification.InboxStyle {
}
