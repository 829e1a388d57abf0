package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

/** What the tests share: the phone's parts that the app only reads, and waiting for its threads. */
final class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Location services off, with one saved GPS fix that LocationFinder falls back to. */
	static Location useSavedLocation(double lat, double lon, float accuracy) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Location l = fix(lat, lon, accuracy);
		AppInitializer.saveLocation(l, app());
		return l;
	}

	static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Waits until the app listens for GPS updates, then hands it the fix, as the phone would. */
	static void deliverFix(Location fix) throws Exception {
		final LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
			}
		});
		shadowOf(lm).simulateLocation(fix);
	}

	static void clickLatestDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The next intent that the app started the given service with, skipping other services. */
	static Intent nextStarted(Class<?> service) {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		fail(service.getSimpleName() + " was not started");
		return null;
	}

	/** Waits for the next activity that the app starts, e.g. a share intent from its sending thread. */
	static Intent awaitStartedActivity() throws Exception {
		final Intent[] started = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(app()).getNextStartedActivity()) != null;
			}
		});
		return started[0];
	}

	/** Runs the intent that the app next handed to MessageService, as Android would. */
	static Intent runNextMessageService() {
		Intent intent = nextStarted(MessageService.class);
		runMessageService(intent);
		return intent;
	}

	static void runMessageService(Intent intent) {
		Robolectric.buildIntentService(MessageService.class, intent).create().handleIntent();
	}

	/** Binds a home-screen widget id to the 1x1 provider, as the launcher does before configuring it. */
	static void bindWidget(int appWidgetId) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), WidgetProvider_1x1.class);
		info.initialLayout = R.layout.widget;
		shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(appWidgetId, info);
	}

	/** Draws a bound widget from its stored settings and taps its icon, as the user does. */
	static void tapWidget(int appWidgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		WidgetProvider.updateWidget(app(), manager, appWidgetId, WidgetConfigureActivity.getNumbers(app(), appWidgetId));
		shadowOf(manager).getViewFor(appWidgetId).findViewById(R.id.llIcon).performClick();
	}

	/** SmsManager's default instance outlives a test; this drops what an earlier test sent. */
	static void forgetSentSms() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	static ShadowSmsManager.TextSmsParams awaitSms() throws Exception {
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sms.getLastSentTextMessageParams() != null;
			}
		});
		return sms.getLastSentTextMessageParams();
	}

	/** On the main screen: adds the recipients, types the message, sends, confirms; then a GPS fix comes. */
	static void quickSend(String message, String... recipients) throws Exception {
		QuickSendActivity activity = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		for (String recipient : recipients) {
			((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText(recipient);
			activity.findViewById(R.id.btnAdd).performClick();
		}
		((EditText) activity.findViewById(R.id.etMessage)).setText(message);
		activity.findViewById(R.id.btnYes).performClick();
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		runNextMessageService();
		deliverFix(fix(59.3293, 18.0686, 20f));
	}

	/** The intent that QuickSendActivity hands to MessageService for a send without timer. */
	static Intent sendIntent(String message, String... recipients) {
		Intent intent = new Intent(app(), MessageService.class);
		intent.setAction("se.garlelin.hereiam.SEND_MESSAGE" + AppInitializer.nextWidgetId(app()));
		intent.putExtra("editMessage", message);
		intent.putExtra("editRecipients", recipients);
		return intent;
	}

	/** Waits up to 10 s for the app's sending threads, running the main looper meanwhile. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
