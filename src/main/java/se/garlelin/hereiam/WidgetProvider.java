/*
 * App widget provider that draws each widget from per-widget settings stored through
 * WidgetConfigureActivity and wires up its taps. buildViews picks the layout, text size and
 * background color, then shows SMS, e-mail, app or alert icons from the recipient mode and the
 * enable_sms and enable_email preferences. It attaches two PendingIntents: the send button goes to
 * ConfirmActivity, TimerService or MessageService, and the widget body opens
 * WidgetConfigureActivity. onReceive refreshes every widget of the receiving component on the
 * custom WIDGET_UPDATE action or the system update broadcast. Deletion removes each widget's
 * stored settings.
 */
package se.garlelin.hereiam;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
public class WidgetProvider extends AppWidgetProvider {

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String[] numbers) {

        RemoteViews views = buildViews(context, appWidgetManager, appWidgetId, numbers);
        if (views != null) {
        		appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

	/**
	 * Builds (and instantiates) appropriate RemoteViews based on various settings held in WidgetConfigureActiviy. 
	 */
	private static RemoteViews buildViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String[] numbers) {

		// When the manager has no info for the id, the plain widget layout is used. Otherwise the
		// provider's own initial layout is used, so each size subclass keeps its layout.
		AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		int layoutId = widgetInfo == null ? R.layout.widget : widgetInfo.initialLayout;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        boolean smsOk = true;
        boolean emailOk = true;
        boolean useLastSmsRecipient = WidgetConfigureActivity.getLastSmsRecipient(context, appWidgetId);
        boolean useLastSmsSender = WidgetConfigureActivity.getLastSmsSender(context, appWidgetId);
        boolean shareOther = WidgetConfigureActivity.getShareOther(context, appWidgetId);
        boolean shareSpecific = WidgetConfigureActivity.getShareSpecific(context, appWidgetId);
		int widgetTextSize = WidgetConfigureActivity.getWidgetFontSize(context, appWidgetId);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preferences are unset, SMS counts as disabled and e-mail as enabled.
        boolean enable_sms = sp.getBoolean("enable_sms", false);
        boolean enable_email = sp.getBoolean("enable_email", true);
		boolean has_phone_numbers = false;
		boolean has_email_addresses = false;

		// Figure out whether the list holds phone numbers and/or e-mail addresses
		if (numbers != null) {
			for (String number : numbers) {
				if (number != null && number.contains("%%%")) {
					String[] info = number.split("%%%");
					if (info != null && info.length == 2) {
						if (info[1].contains("@")) {
							has_email_addresses = true;
						}
						else {
							has_phone_numbers = true;
						}
					}
				}
				else {
					if (number.contains("@")) {
						has_email_addresses = true;
					}
					else {
						has_phone_numbers = true;
					}
				}
			}
		}
		
		boolean useConfirmation = WidgetConfigureActivity.getConfirm(context, appWidgetId);

		views.setTextColor(R.id.tvWidgetMain, Color.rgb(240, 240, 240));
		// The fallback calls setTextSize through setFloat, passing the size after applyDimension
		// converts it from sp using the display metrics.
		if (AppInitializer.supportsTextViewTextSize()) {
			views.setTextViewTextSize(R.id.tvWidgetMain, TypedValue.COMPLEX_UNIT_SP, widgetTextSize);
		}
		else {
			views.setFloat(R.id.tvWidgetMain, "setTextSize", 
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, widgetTextSize, context.getResources().getDisplayMetrics()));
		}

		String widgetColor = WidgetConfigureActivity.getColor(context, appWidgetId);
		boolean lightBackground = false;
		
		// Backgrounds apply only when the color spinner is enabled. An unknown or null color gets
		// the transparent background. White and yellow also switch the text to blue and mark the
		// background as light.
		if (AppInitializer.isColorSpinnerEnabled()) {
			if ("black".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_black);
			}
			else if ("blue".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_blue);
			}
			else if ("green".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_green);
			}
			else if ("pink".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_pink);
			}
			else if ("purple".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_purple);
			}
			else if ("red".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_red);
			}
			else if ("turquoise".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_turquoise);
			}
	        else if ("gold".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_gold);
			}
			else if ("white".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_white);
				views.setTextColor(R.id.tvWidgetMain, Color.rgb(26, 156, 203));
				lightBackground = true;
			}
			else if ("yellow".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_yellow);
				views.setTextColor(R.id.tvWidgetMain, Color.rgb(26, 156, 203));
				lightBackground = true;
			}
			else if ("gray".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_gray);
			}
			else if ("brown".equals(widgetColor)) {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_brown);
			}
			else {
				views.setInt(R.id.llWidget, "setBackgroundResource", R.drawable.widget_bg_transparent);
			}
		}
		
		// The light-background flag selects which alert icon variant is used for every warning
		// shown below.
		int id_ic_dialog_alert = lightBackground ? R.drawable.ic_dialog_alert : R.drawable.ic_dialog_alert_dark; 

		// Only the first true mode applies, checked in this order: last SMS recipient, last SMS
		// sender, share with another app, share with a specific app, and otherwise the stored
		// number list.
		if (useLastSmsRecipient) {
			views.setViewVisibility(R.id.ivEmail, View.INVISIBLE);
			if (enable_sms) {
				views.setImageViewResource(R.id.ivSMS, R.drawable.sms_send);
	        	views.setViewVisibility(R.id.ivSMS, View.VISIBLE);
			}
			else {
	        	smsOk = false;
			}
		}
		else if (useLastSmsSender) {
			views.setViewVisibility(R.id.ivEmail, View.INVISIBLE);
			if (enable_sms) {
				views.setImageViewResource(R.id.ivSMS, R.drawable.sms_rec);
	        	views.setViewVisibility(R.id.ivSMS, View.VISIBLE);
			}
			else {
	        	smsOk = false;
			}
		}
		else if (shareOther) {
			views.setImageViewResource(R.id.ivEmail, R.drawable.droid);
			views.setViewVisibility(R.id.ivSMS, View.INVISIBLE);
			views.setViewVisibility(R.id.ivEmail, View.VISIBLE);
		}
		else if (shareSpecific) {
			// The app icon is looked up by the package name in the item's subtitle. A missing
			// item, an unknown package or an icon that is not a BitmapDrawable shows the alert
			// icon instead, since only a bitmap can be passed to the RemoteViews.
			ContactItem ci = WidgetConfigureActivity.getSpecificApp(context, appWidgetId);
			Drawable appIcon = null;
			boolean hasAppIcon = false;
			
			if (ci != null && ci.getSubtitle() != null) {
				PackageManager packageManager = context.getPackageManager();
				try {
					appIcon = packageManager.getApplicationIcon(ci.getSubtitle());
					hasAppIcon = true;
				}
				catch (PackageManager.NameNotFoundException nnfe) {
					hasAppIcon = false;
				}
			}
			
			if (hasAppIcon && appIcon != null && appIcon instanceof BitmapDrawable) {
				views.setImageViewResource(R.id.ivEmail, R.drawable.droid);
				views.setImageViewBitmap(R.id.ivEmail, ((BitmapDrawable) appIcon).getBitmap());
			}
			else {
				views.setImageViewResource(R.id.ivEmail, id_ic_dialog_alert);
			}
			
			views.setViewVisibility(R.id.ivSMS, View.INVISIBLE);
			views.setViewVisibility(R.id.ivEmail, View.VISIBLE);
		}
		else {
	    	if (has_phone_numbers) { // there are at least some phone numbers in list
				if (enable_sms) {
					views.setImageViewResource(R.id.ivSMS, R.drawable.sms);
		        	views.setViewVisibility(R.id.ivSMS, View.VISIBLE);
				}
				else {
		        	smsOk = false;
				}
	    	}
	    	else {
				views.setViewVisibility(R.id.ivSMS, View.INVISIBLE);
	    	}
		
	    	if (has_email_addresses) { // there are at least some e-mail addresses in list
	    		if (enable_email) {
	    			views.setImageViewResource(R.id.ivEmail, R.drawable.mail);
		        	views.setViewVisibility(R.id.ivEmail, View.VISIBLE);
	    		}
	    		else {
	        		emailOk = false;
				}
	    	}
	    	else {
				views.setViewVisibility(R.id.ivEmail, View.INVISIBLE);
	    	}
		}
    	
    	// A false flag means the chosen mode needs a channel that is disabled in preferences, so
    	// that slot shows the alert icon instead.
    	if (!smsOk) {
    		views.setImageViewResource(R.id.ivSMS, id_ic_dialog_alert);
    		views.setViewVisibility(R.id.ivSMS, View.VISIBLE);
    	}
    	if (!emailOk) {
    		views.setImageViewResource(R.id.ivEmail, id_ic_dialog_alert);
    		views.setViewVisibility(R.id.ivEmail, View.VISIBLE);
    	}
	    
        views.setTextViewText(R.id.tvWidgetMain, WidgetConfigureActivity.getLabel(context, appWidgetId));

        // Every entry gets a trailing separator; {"a", "b"} becomes "a;b;", and null or empty
        // numbers give "".
        String joinedNumbers = "";
	    if (numbers != null) {
	        for (String number : numbers) {
		        joinedNumbers = joinedNumbers + number + ";";
	        }
	    }
	    String message = WidgetConfigureActivity.getMessage(context, appWidgetId);

	    if (WidgetConfigureActivity.getSkipLocation(context, appWidgetId)) {
	    	views.setImageViewResource(R.id.llIcon, R.drawable.widget_button_no_location);
	    }
	    else {
	    	views.setImageViewResource(R.id.llIcon, R.drawable.widget_button);
	    }

	    // Send messages
        if (useConfirmation) {
	        Intent intent = new Intent(context, ConfirmActivity.class);
	        intent.setAction("se.garlelin.hereiam.CONFIRM_MESSAGE" + appWidgetId);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        message = WidgetConfigureActivity.getMessage(context, appWidgetId);
	        intent.putExtra("message", message);
	        intent.putExtra("numbers", joinedNumbers);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        PendingIntent sendMessagePendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        views.setOnClickPendingIntent(R.id.llIcon, sendMessagePendingIntent);
	        views.setViewVisibility(R.id.ivConfirm, View.VISIBLE);
        }
        else {
        	// A positive timer routes the tap to TimerService, which schedules the send; otherwise
        	// MessageService sends right away. The mode flags and repeat settings travel as extras
        	// for either service.
        	long timer = WidgetConfigureActivity.getTimer(context, appWidgetId);
	        Intent intent = new Intent(context, timer > 0 ? TimerService.class : MessageService.class);
	        intent.setAction("se.garlelin.hereiam.SEND_MESSAGE" + appWidgetId);
	        intent.putExtra("message", message);
	        intent.putExtra("numbers", joinedNumbers);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra("useLastSmsRecipient", WidgetConfigureActivity.getLastSmsRecipient(context, appWidgetId));		
			intent.putExtra("useLastSmsSender", WidgetConfigureActivity.getLastSmsSender(context, appWidgetId));
			intent.putExtra("shareOther", WidgetConfigureActivity.getShareOther(context, appWidgetId));
			intent.putExtra("shareSpecific", WidgetConfigureActivity.getShareSpecific(context, appWidgetId));
			intent.putExtra("timer", timer);
			intent.putExtra("numRepeats", WidgetConfigureActivity.getRepeatCount(context, appWidgetId));
			intent.putExtra("repeat", WidgetConfigureActivity.getRepeat(context, appWidgetId));
	        PendingIntent sendMessagePendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        views.setOnClickPendingIntent(R.id.llIcon, sendMessagePendingIntent);
	        views.setViewVisibility(R.id.ivConfirm, View.INVISIBLE);
        }
        
	    // Edit
        
	    Intent intent = new Intent(context, WidgetConfigureActivity.class);
        // Tapping the widget body opens the configuration screen for this widget id. It uses its
        // own EDIT_WIDGET_ action, so it does not collide with the send intent that shares the
        // same request code.
        intent.setAction("se.garlelin.hereiam.EDIT_WIDGET_" + appWidgetId);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", message);
        intent.putExtra("numbers", joinedNumbers);
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    PendingIntent editMessagePendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.llWidget, editMessagePendingIntent);

        return views;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Each deleted id has its stored settings removed through deleteWidget.
		final int N = appWidgetIds.length;

		// Perform any operation when the widget is deleted
		for (int i = 0; i < N; i++) {
			Log.d("Widget", "Widget deleted: " + appWidgetIds[i]);
			WidgetConfigureActivity.deleteWidget(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// The deleted broadcast is handled here with the single id from its extras, and an invalid
		// id is ignored. All other actions go to the base class.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { appWidgetId });
			}
		}
		else {
			super.onReceive(context, intent);
		}

		if (action.equals("se.garlelin.hereiam.WIDGET_UPDATE") ||
			action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Only widgets of the component the intent targets are listed, so each size subclass
			// refreshes its own widgets.
			final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(intent.getComponent());

			for (int i = 0; i < appWidgetIds.length; i++) {
				int appWidgetId = appWidgetIds[i];

				final String rcvdNumbers[] = WidgetConfigureActivity.getNumbers(context, appWidgetId);

		        RemoteViews views = null;
		        // A widget with no stored numbers gets the bare layout with its main text hidden
		        // and no click handlers attached.
		        if (rcvdNumbers != null && rcvdNumbers.length != 0) {
					views = buildViews(context, appWidgetManager, appWidgetId, rcvdNumbers);
		        }
		        else {			
					AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
					int layoutResId = appWidgetInfo == null ? R.layout.widget : appWidgetInfo.initialLayout;
					views = new RemoteViews(context.getPackageName(), layoutResId);
			        views.setTextViewText(R.id.tvWidgetMain, "Don't know where I am :(");
			        views.setViewVisibility(R.id.tvWidgetMain, View.INVISIBLE);
		        }
		        
			if (views != null) {
		        	appWidgetManager.updateAppWidget(appWidgetId, views);			
			}
			}
		}
	}

}
