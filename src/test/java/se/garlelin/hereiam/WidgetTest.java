/*
 * Robolectric tests drive the home-screen widget end to end. Each test opens
 * WidgetConfigureActivity with a configure intent for widget ID and fills in its fields. It then
 * saves through the menu or the back-press dialog, and reads and taps the widget view that the
 * shadow AppWidgetManager holds for ID. bindWidget runs before every test and unregisters the
 * WidgetProvider receivers. From then on, providers react to a broadcast only when deliver
 * instantiates them and calls onReceive directly. The settings-change test and the deletion test
 * rely on this.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Widget id shared by the configure intent, the widget lookup and the result checks; the
	 * deletion test adds 8 as a second widget that must keep its settings.
	 */
	private static final int ID = 7;

	@Before
	public void bindWidget() {
		// SMS starts enabled in every test; drawsChosenLookAndRedrawsAfterSettingsChange turns it
		// off again for its own check.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		// Drops SMS recorded by earlier tests so awaitSms sees only this test's message.
		TestSupport.forgetSentSms();
		TestSupport.bindWidget(ID);
		// This test hands manifest broadcasts to the providers itself, as Android does (see deliver).
		for (ShadowApplication.Wrapper w : shadowOf(TestSupport.app()).getRegisteredReceivers()) {
			// Only WidgetProvider receivers are removed, so a provider runs only when deliver
			// hands it an intent with its component set.
			if (w.broadcastReceiver instanceof WidgetProvider) {
				TestSupport.app().unregisterReceiver(w.broadcastReceiver);
			}
		}
	}

	@Test
	public void configuredWidgetTapSendsSms() throws Exception {
		WidgetConfigureActivity activity = configure();
		addRecipient(activity, "0701234567");
		((EditText) activity.findViewById(R.id.etMessage)).setText("Home soon");
		((EditText) activity.findViewById(R.id.etLabel)).setText("Home");
		((CheckBox) activity.findViewById(R.id.cbConfirm)).setChecked(false);
		// The confirm box was unchecked, so the saved widget shows no confirm mark (checked below)
		// and a tap sends at once.
		shadowOf(activity).clickMenuItem(R.id.itemSave);

		assertSavedAndFinished(activity);
		View widget = widget();
		assertEquals("Home", ((TextView) widget.findViewById(R.id.tvWidgetMain)).getText().toString());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.ivConfirm).getVisibility());

		// The tap hands work to the message service, which the test runs by hand and then feeds a
		// position fix before it waits for the SMS.
		widget.findViewById(R.id.llIcon).performClick();
		TestSupport.runNextMessageService();
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		// Only the start of the text is checked, because the sent text may go on past the typed
		// message.
		assertTrue(sms.getText(), sms.getText().startsWith("Home soon"));
	}

	@Test
	public void drawsChosenLookAndRedrawsAfterSettingsChange() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", false).commit();
		WidgetConfigureActivity activity = configure();
		addRecipient(activity, "0701234567");
		addRecipient(activity, "anna@example.com");
		((Spinner) activity.findViewById(R.id.spinnerColor)).setSelection(8); // white
		((Spinner) activity.findViewById(R.id.spinnerFontSize)).setSelection(5); // 20
		shadowOf(activity).clickMenuItem(R.id.itemSave);

		View widget = widget();
		TextView label = (TextView) widget.findViewById(R.id.tvWidgetMain);
		// 20 sp is converted to pixels with the activity's display metrics and compared with a
		// tolerance of 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()), label.getTextSize(), 0.01f);
		assertEquals(Color.rgb(26, 156, 203), label.getCurrentTextColor());
		assertEquals(R.drawable.widget_bg_white, shadowOf(widget.findViewById(R.id.llWidget).getBackground()).getCreatedFromResId());
		// SMS was disabled, so the SMS slot shows the alert drawable; the last assertion shows it
		// turning into the SMS icon once SMS is enabled again.
		assertEquals(R.drawable.ic_dialog_alert, icon(widget, R.id.ivSMS)); // SMS is off
		assertEquals(R.drawable.mail, icon(widget, R.id.ivEmail));
		// The confirm box was left untouched here, and the confirm mark is visible, unlike the
		// unchecked case in the first test.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.ivConfirm).getVisibility());

		// The preference changes while this settings activity is open; pausing it sends a
		// broadcast, and the most recent one is passed to the providers to redraw the widget.
		ActivityController<HereIAmActivity> settings = Robolectric.buildActivity(HereIAmActivity.class).setup();
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		settings.pause();
		List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
		deliver(sent.get(sent.size() - 1));
		assertEquals(R.drawable.sms, icon(widget(), R.id.ivSMS));
	}

	@Test
	public void confirmedWidgetOpensConfirmScreenAndBackgroundOpensEditor() {
		WidgetConfigureActivity activity = configure();
		addRecipient(activity, "0701234567");
		((EditText) activity.findViewById(R.id.etMessage)).setText("Late");
		// Leaving with unsaved input raises a dialog; its positive button saves and finishes, as a
		// menu save does.
		activity.onBackPressed();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertSavedAndFinished(activity);

		widget().findViewById(R.id.llIcon).performClick();
		Intent confirm = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		// The action ends with the widget id, e.g. "...CONFIRM_MESSAGE7".
		assertEquals("se.garlelin.hereiam.CONFIRM_MESSAGE" + ID, confirm.getAction());
		assertEquals(ID, confirm.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// A tap on the background, not the icon, opens the editor; building an activity from that
		// intent shows the saved message and the single recipient.
		widget().findViewById(R.id.llWidget).performClick();
		Intent edit = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(WidgetConfigureActivity.class.getName(), edit.getComponent().getClassName());
		WidgetConfigureActivity editor = Robolectric.buildActivity(WidgetConfigureActivity.class, edit).setup().get();
		assertEquals("Late", ((EditText) editor.findViewById(R.id.etMessage)).getText().toString());
		assertEquals(1, editor.recipientAdapter.getCount());
	}

	@Test
	public void saveNeedsARecipientAndOffersTheTypedOne() {
		WidgetConfigureActivity activity = configure();
		// Saving with no recipient only shows a toast; the activity stays open and nothing is
		// stored.
		shadowOf(activity).clickMenuItem(R.id.itemSave);
		assertEquals(activity.getString(R.string.no_recipient_added), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(0, WidgetConfigureActivity.getNumbers(activity, ID).length);

		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText("0701234567");
		// A number typed but not added triggers a dialog; accepting it stores that number as the
		// only recipient.
		shadowOf(activity).clickMenuItem(R.id.itemSave);
		assertEquals(activity.getString(R.string.recipient_field_not_empty_header), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertSavedAndFinished(activity);
		assertArrayEquals(new String[] { "0701234567" }, WidgetConfigureActivity.getNumbers(activity, ID));
	}

	@Test
	public void deletedWidgetForgetsOnlyItsSettings() throws Exception {
		// Both widgets get the same settings, so any difference after the deletion comes from the
		// deletion alone.
		for (int id : new int[] { ID, 8 }) {
			WidgetConfigureActivity.saveMessage(TestSupport.app(), id, "Late");
			WidgetConfigureActivity.saveNumbers(TestSupport.app(), id, new String[] { "0701234567" });
			WidgetConfigureActivity.saveTimer(TestSupport.app(), id, 60000L);
			WidgetConfigureActivity.saveShareOther(TestSupport.app(), id, true);
		}
		// The component is set so that queryBroadcastReceivers resolves the 1x1 provider from the
		// manifest.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)
				.setComponent(new ComponentName(TestSupport.app(), WidgetProvider_1x1.class)));

		// Every setting of the deleted widget reads back as its default, while widget 8 keeps its
		// values.
		assertEquals("", WidgetConfigureActivity.getMessage(TestSupport.app(), ID));
		assertEquals(0, WidgetConfigureActivity.getNumbers(TestSupport.app(), ID).length);
		assertEquals(0L, WidgetConfigureActivity.getTimer(TestSupport.app(), ID));
		assertFalse(WidgetConfigureActivity.getShareOther(TestSupport.app(), ID));
		assertEquals("Late", WidgetConfigureActivity.getMessage(TestSupport.app(), 8));
		assertEquals(1, WidgetConfigureActivity.getNumbers(TestSupport.app(), 8).length);
	}

	private static WidgetConfigureActivity configure() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		return Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
	}

	private static void addRecipient(WidgetConfigureActivity activity, String recipient) {
		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText(recipient);
		activity.findViewById(R.id.btnAdd).performClick();
	}

	private static void assertSavedAndFinished(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result must carry the widget id, as the app-widget configure protocol requires.
		assertEquals(ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	private static View widget() {
		// The shadow returns the view last drawn for ID, so callers fetch it again after each
		// redraw.
		return shadowOf(AppWidgetManager.getInstance(TestSupport.app())).getViewFor(ID);
	}

	private static int icon(View widget, int id) {
		ImageView view = (ImageView) widget.findViewById(id);
		// Besides returning the resource id, icon checks that the image is shown.
		assertEquals(View.VISIBLE, view.getVisibility());
		// Gives the resource id the drawable was loaded from, which the tests compare with
		// R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Hands a broadcast to the manifest's receivers as Android does: each gets it with its own
	 * component set, which WidgetProvider reads to find its widgets.
	 */
	private static void deliver(Intent broadcast) throws Exception {
		// An empty match fails the test instead of passing without any receiver running.
		List<ResolveInfo> receivers = TestSupport.app().getPackageManager().queryBroadcastReceivers(broadcast, 0);
		assertFalse("no receiver for " + broadcast.getAction(), receivers.isEmpty());
		for (ResolveInfo r : receivers) {
			// Each receiver is a fresh instance and gets its own copy of the broadcast with its
			// own component, leaving the caller's intent unchanged.
			ComponentName c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
			((BroadcastReceiver) Class.forName(c.getClassName()).newInstance()).onReceive(TestSupport.app(), new Intent(broadcast).setComponent(c));
		}
	}
}
