/*
 * Exercises delayed and repeating sends. The timer is set either through QuickSendActivity's timer
 * dialog or through a widget's stored settings, and either way TimerService is started.
 * runTimerService runs that intent, waits until the service stops itself and asserts how many
 * alarms AlarmManager then holds; the tests read those alarms for trigger times, intervals and the
 * operation to fire. Firing an alarm or a notification action is followed by running the next
 * MessageService or TimerService intent by hand, so each step is checked in order. setUp turns SMS
 * on, drops earlier SMS and takes the alarm shadow that runTimerService reads.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Shadow of the app's AlarmManager, read after each TimerService run.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		TestSupport.forgetSentSms();
		alarms = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void timerFromMainScreenSendsWhenAlarmFires() throws Exception {
		QuickSendActivity activity = mainScreen("Leaving now");
		// 0 h 30 min with no repeat, which the timer row shows as "00:30".
		setTimer(activity, 0, 30, false, 0);
		assertEquals("00:30", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
		activity.findViewById(R.id.btnYes).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

		long start = System.currentTimeMillis();
		List<ScheduledAlarm> scheduled = runTimerService(TestSupport.nextStarted(TimerService.class), 1);
		ScheduledAlarm alarm = scheduled.get(0);
		// Interval 0 marks a one-shot alarm.
		assertEquals(0, alarm.interval);
		// Due about 30 * 60000 = 1,800,000 ms after start; the 5 s slack covers the time the
		// service took.
		assertTrue(Math.abs(alarm.triggerAtTime - start - 30 * 60000L) < 5000);
		Notification ongoing = onlyNotification();
		// The notification stays ongoing while the timer runs.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Firing the alarm by hand stands in for the time passing; it hands MessageService an
		// intent, and the fix is delivered once the app listens for GPS.
		alarm.operation.send();
		TestSupport.runNextMessageService();
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Leaving now"));
	}

	@Test
	public void cancelFromNotificationStopsRepeatingWidgetTimer() throws Exception {
		// The id is bound to the 1x1 provider, and the settings below are stored under it.
		int id = 7;
		TestSupport.bindWidget(id);
		WidgetConfigureActivity.saveNumbers(TestSupport.app(), id, new String[] { "0701234567" });
		WidgetConfigureActivity.saveConfirm(TestSupport.app(), id, false);
		// 10 minutes between sends, repeating, stopping after 3.
		WidgetConfigureActivity.saveTimer(TestSupport.app(), id, 10 * 60000L);
		WidgetConfigureActivity.saveRepeat(TestSupport.app(), id, true);
		WidgetConfigureActivity.saveRepeatCount(TestSupport.app(), id, 3);
		TestSupport.tapWidget(id);

		long start = System.currentTimeMillis();
		// Two alarms, a repeating send and a one-shot stop; their order in the list isn't relied
		// on, so each is picked by its interval.
		List<ScheduledAlarm> scheduled = runTimerService(TestSupport.nextStarted(TimerService.class), 2);
		ScheduledAlarm send = scheduled.get(0).interval != 0 ? scheduled.get(0) : scheduled.get(1);
		ScheduledAlarm stop = scheduled.get(0).interval != 0 ? scheduled.get(1) : scheduled.get(0);
		assertEquals(10 * 60000L, send.interval);
		assertTrue(Math.abs(send.triggerAtTime - start - 10 * 60000L) < 5000);
		// The stop is due after 3 × 10 min = 1,800,000 ms, while the first send comes after 10
		// min.
		assertTrue(Math.abs(stop.triggerAtTime - start - 3 * 10 * 60000L) < 5000);
		// The stop alarm starts a service rather than sending a broadcast.
		assertTrue(shadowOf(stop.operation).isServiceIntent());
		Notification running = onlyNotification();
		// The notification text shows the stop count, matched as "(3 ".
		assertTrue(running.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("(3 "));

		// actions[0] cancels; the TimerService run it starts must leave no alarm behind, which
		// passing 0 checks.
		running.actions[0].actionIntent.send();
		runTimerService(TestSupport.nextStarted(TimerService.class), 0);
		Notification cancelled = onlyNotification();
		assertEquals(TestSupport.app().getString(R.string.cancelled_message_timer), cancelled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(TestSupport.app().getString(R.string.no_more_messages_will_be_sent), cancelled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The replacement notification is no longer ongoing, so the user can swipe it away.
		assertEquals(0, cancelled.flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void repeatNeedsATimeAndTakesItsStopCountFromTheDialog() throws Exception {
		// With initial_message on, a repeating timer's first send is due at once, as the last
		// assert checks.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("initial_message", true).commit();
		QuickSendActivity activity = mainScreen("Leaving now");
		// 0 h 0 min with repeat: the label reads "00:00 (… x 3)", but sending is refused.
		setTimer(activity, 0, 0, true, 3);
		assertEquals("00:00 (" + activity.getString(R.string.repeat_short) + " x 3)", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
		activity.findViewById(R.id.btnYes).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		// The refusal shows as a dialog titled repeat_invalid_time.
		assertEquals(activity.getString(R.string.repeat_invalid_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Drains every started service and checks that none of them was TimerService.
		for (Intent started; (started = shadowOf(TestSupport.app()).getNextStartedService()) != null;) {
			assertNotEquals(TimerService.class.getName(), started.getComponent().getClassName());
		}

		setTimer(activity, 0, 10, true, 3);
		activity.findViewById(R.id.btnYes).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		Intent timer = TestSupport.nextStarted(TimerService.class);
		// The extras carry the delay in ms (10 × 60000 = 600,000), the repeat flag and the stop
		// count.
		assertEquals(10 * 60000L, timer.getLongExtra("timer", 0));
		assertTrue(timer.getBooleanExtra("repeat", false));
		assertEquals(3, timer.getIntExtra("numRepeats", 0));

		long start = System.currentTimeMillis();
		List<ScheduledAlarm> scheduled = runTimerService(timer, 2);
		ScheduledAlarm send = scheduled.get(0).interval != 0 ? scheduled.get(0) : scheduled.get(1);
		// The send alarm is found by its non-zero interval, and with initial_message on it is due
		// now rather than 600,000 ms later.
		assertTrue("first message at once", Math.abs(send.triggerAtTime - start) < 5000);
	}

	private static QuickSendActivity mainScreen(String message) {
		QuickSendActivity activity = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText("0701234567");
		activity.findViewById(R.id.btnAdd).performClick();
		((EditText) activity.findViewById(R.id.etMessage)).setText(message);
		return activity;
	}

	/** Sets the timer through the timer row's dialog, as the user does. */
	private static void setTimer(QuickSendActivity activity, int hours, int minutes, boolean repeat, int stopAfter) {
		activity.findViewById(R.id.llTimer).performClick();
		// The dialog is cast to TimerDialog, so the timer row has to open that class.
		TimerDialog dialog = (TimerDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
		picker.setCurrentHour(hours);
		picker.setCurrentMinute(minutes);
		((CheckBox) dialog.findViewById(R.id.cbRepeat)).setChecked(repeat);
		((Spinner) dialog.findViewById(R.id.spinnerStopRepeating)).setSelection(stopAfter == 0 ? 0 : stopAfter - 1);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** Runs TimerService with the intent, as Android would, until its task stops the service. */
	private List<ScheduledAlarm> runTimerService(Intent intent, int alarmCount) throws Exception {
		// startCommand runs with flags 0 and start id 1; the service then works until it calls
		// stopSelf, which the wait below watches for.
		final TimerService service = Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1).get();
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		// The exact alarm count is asserted here, so each caller states what must be scheduled,
		// including 0 after a cancel.
		assertEquals(alarmCount, alarms.getScheduledAlarms().size());
		return alarms.getScheduledAlarms();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification onlyNotification() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// Exactly one notification must be posted, so after a cancel the new notification has
		// replaced the running one instead of adding a second.
		assertEquals(1, all.size());
		return all.get(0);
	}
}
