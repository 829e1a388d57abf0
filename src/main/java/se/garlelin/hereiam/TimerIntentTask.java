/*
 * Processes an intent for the timer service on a background thread and then stops the service. A
 * SEND_MESSAGE action starts a timer for a widget id read from the extras or from the action's
 * suffix. A CANCEL_TIMER action rebuilds the scheduled pending intents so their alarms can be
 * cancelled, then replaces the timer's notification with a cancellation notice. stopSelf runs in
 * finally, so the service stops whether processing ends normally or throws.
 */
package se.garlelin.hereiam;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.compat.notification.NotificationBuilder;

final class TimerIntentTask extends android.os.AsyncTask {

	final TimerService service;

	/**
	 * The action has to be non-null, since getAction().startsWith is called on it directly.
	 */
	private Intent intent;

	TimerIntentTask(TimerService timerservice, Intent intent) {
		service = timerservice;
		this.intent = intent;
	}

	  private Void processIntent() {
	    try {
	      // Runs for every intent, before its action is examined.
	      AppInitializer.initialize(service.getBaseContext());
	      if (intent.getAction().startsWith("se.garlelin.hereiam.SEND_MESSAGE")) {
	        Bundle extras = intent.getExtras();
	        // Without extras, a SEND_MESSAGE intent only leads to the service stopping.
	        if (extras != null) {
	          int appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

	          // Without the extra, the widget id is read from the action
	          if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	            // For example, the suffix of "se.garlelin.hereiam.SEND_MESSAGE42" gives 42. A
	            // non-numeric suffix throws NumberFormatException.
	            appWidgetId = Integer.valueOf(intent.getAction().replace("se.garlelin.hereiam.SEND_MESSAGE", ""));
	          }

	          // A suffix that parses to the invalid id value is skipped as well.
	          if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            TimerService.startTimer(service, intent, appWidgetId);
	          }
	        } 
	      } else if (intent.getAction().startsWith("se.garlelin.hereiam.CANCEL_TIMER")) {
	        // notifId defaults to 2 when absent; together with msgId it forms the tag and id of
	        // the notification replaced below.
	        String msgId = intent.getStringExtra("msgId");
	        int notificationId = intent.getIntExtra("notifId", 2);

	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	          int appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

	          // Here the widget id comes only from the extras; unlike SEND_MESSAGE, it is never
	          // parsed from the action.
	          if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            // Without the extra, the message id is read from the action
	            if (msgId == null) {
	              // For example, "se.garlelin.hereiam.CANCEL_TIMER7" gives the message id "7".
	              msgId = intent.getAction().replace("se.garlelin.hereiam.CANCEL_TIMER", "");
	            }

	            // An action with no suffix and no msgId extra gives an empty id, and nothing is
	            // cancelled.
	            if (msgId != null && !msgId.equals("")) {
	              // AlarmManager.cancel matches pending intents by action, component and request
	              // code, not by extras. These must therefore equal the values used when
	              // scheduling, e.g. "se.garlelin.hereiam.SEND_MESSAGE42#7" with request code 42.
	              Intent originalIntent = IntentBuilder.build(intent,
	                  service,
	                  "se.garlelin.hereiam.SEND_MESSAGE" + appWidgetId + "#" + msgId,
	                  MessageService.class);

	              originalIntent.putExtra("appWidgetId", appWidgetId);

	              // The widget id is the request code, and flags 0 match the scheduling call's
	              // lookup.
	              PendingIntent originalPendingIntent = PendingIntent.getService(service, appWidgetId, originalIntent, 0);
	              AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	              
	              alarmManager.cancel(originalPendingIntent);

	              // Both flags come from the cancel intent and only choose the follow-up steps;
	              // the main alarm has already been cancelled.
	              boolean cancelAfterXminutes = intent.getBooleanExtra("auto_cancel", false);
	              boolean isRepeating = intent.getBooleanExtra("repeat", false);

	              // A pending auto-cancel alarm would deliver this same CANCEL_TIMER action later,
	              // so its pending intent is rebuilt with request code 0 and cancelled too.
	              if (cancelAfterXminutes) {
	                int numRepeats = intent.getIntExtra("numRepeats", 0);
	                Intent autoCancelIntent = new Intent("se.garlelin.hereiam.CANCEL_TIMER" + msgId);
	                // The action, target class and request code 0 are what the match depends on;
	                // the extras only mirror the scheduled intent.
	                autoCancelIntent.setClass(service, TimerService.class);
	                autoCancelIntent.putExtra("msgId", msgId);
	                autoCancelIntent.putExtra("notifId", 31337);
	                autoCancelIntent.putExtra("auto_cancel", true);
	                autoCancelIntent.putExtra("numRepeats", numRepeats);
	                autoCancelIntent.putExtra("appWidgetId", appWidgetId);
	                PendingIntent autoCancelPi = PendingIntent.getService(service, 0, autoCancelIntent, 0);
	                alarmManager.cancel(autoCancelPi);
	              }

	              // The notice uses the cancel intent's tag and id, so it takes the place of the
	              // timer's notification.
	              NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	              NotificationBuilder builder = new NotificationBuilder(service);

	              builder.applyDefaults();
	              // Not ongoing, so the user can swipe the notice away.
	              builder.setOngoing(false);
	              builder.setContentTitle(service.getText(R.string.cancelled_message_timer));
	              // The wording depends on whether further sends were due or a single send is
	              // being dropped.
	              if (isRepeating) {
	                builder.setContentText(service.getText(R.string.no_more_messages_will_be_sent));
	              } else {
	                builder.setContentText(service.getText(R.string.the_message_will_not_be_sent));
	              }
	              builder.setPriority(Notification.PRIORITY_HIGH);
	              // An empty intent gives the notice a content intent that names no target screen.
	              Intent resultIntent = new Intent();
	              PendingIntent resultPendingIntent = PendingIntent.getActivity(service, 0, resultIntent, 0);
	              builder.setContentIntent(resultPendingIntent);
	              Notification notification = builder.build();
	              // The old notification is removed first, so the notice is posted as a new one
	              // rather than an update of it.
	              notificationManager.cancel(msgId, notificationId);
	              notificationManager.notify(msgId, notificationId, notification);
	            }
	          }
	        } 
	      }
	    } finally {
	      // stopSelf without a start id stops the service even if other start requests arrived
	      // meanwhile.
	      service.stopSelf();
	    }
	    return null;
	  }

	  @Override
	  protected final Object doInBackground(Object[] params) {
	    // The task's parameters are ignored; everything comes from the intent given to the
	    // constructor.
	    return processIntent();
	  }
}
