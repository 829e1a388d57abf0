/*
 * Robolectric tests of ConfirmActivity as opened by a tap on widget ID. Before each test that
 * widget is set to confirm before sending, with the message Late and one stored recipient. The
 * tests cover editing the message and the recipient list, undoing the edit, a number still in the
 * field when Yes is pressed, and the no-location-service dialog. Every test opens the screen
 * through openFromWidget.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {

	private static final int ID = 7;

	@Before
	public void confirmingWidget() {
		// Turns SMS sending on and forgets earlier tests' SMS, then binds the widget and gives it
		// its number, message and confirm flag.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		TestSupport.forgetSentSms();
		TestSupport.bindWidget(ID);
		WidgetConfigureActivity.saveNumbers(TestSupport.app(), ID, new String[] { "Bo%%%0701234567" });
		WidgetConfigureActivity.saveMessage(TestSupport.app(), ID, "Late");
		WidgetConfigureActivity.saveConfirm(TestSupport.app(), ID, true);
	}

	@Test
	public void sendsEditedMessageAndAddedRecipients() throws Exception {
		ConfirmActivity activity = openFromWidget();
		assertEquals("Late", message(activity).getText().toString());
		assertEquals(1, activity.adapter.getCount());
		// Outside edit mode the add button is hidden; the btnEdit click below reveals it.
		assertEquals(View.GONE, activity.findViewById(R.id.btnAdd).getVisibility());

		activity.findViewById(R.id.btnEdit).performClick();
		EditText recipient = (EditText) activity.findViewById(R.id.etPhoneNumber);
		recipient.setText("0709876543");
		activity.findViewById(R.id.btnAdd).performClick();
		recipient.setText("0705555555");
		// The second number goes in through Enter, key down then up, rather than the button; both
		// ways must add, bringing the list to three.
		recipient.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		recipient.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(3, activity.adapter.getCount());
		// Adding a recipient must not start MessageService; only Yes does.
		assertNull("adding must not send", shadowOf(TestSupport.app()).peekNextStartedService());
		message(activity).setText("Late, sorry");
		activity.findViewById(R.id.btnYes).performClick();

		assertTrue(activity.isFinishing());
		Intent sent = TestSupport.runNextMessageService();
		assertEquals("Late, sorry", sent.getStringExtra("editMessage"));
		// The stored recipient keeps its name%%%number form and comes first, followed by the added
		// numbers in the order they were entered.
		assertArrayEquals(new String[] { "Bo%%%0701234567", "0709876543", "0705555555" }, sent.getStringArrayExtra("editRecipients"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertTrue(sms.getText(), sms.getText().startsWith("Late, sorry"));
	}

	@Test
	public void undoRestoresAndNoSendsNothing() {
		ConfirmActivity activity = openFromWidget();
		activity.findViewById(R.id.btnEdit).performClick();
		((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("0709876543");
		activity.findViewById(R.id.btnAdd).performClick();
		message(activity).setText("Changed");
		// A second btnEdit click undoes the edit: the message and the list return to what the
		// widget stored.
		activity.findViewById(R.id.btnEdit).performClick();
		assertEquals("Late", message(activity).getText().toString());
		assertEquals(1, activity.adapter.getCount());

		activity.findViewById(R.id.btnNo).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(TestSupport.app()).peekNextStartedService());
	}

	@Test
	public void numberLeftInFieldIsAddedOnYesAndDroppedOnNo() {
		// One pass per button. Yes with a number left in the field brings up a dialog: its
		// positive button adds the number and its negative button drops it, and the stored
		// recipient comes first either way.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			ConfirmActivity activity = openFromWidget();
			activity.findViewById(R.id.btnEdit).performClick();
			((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("0709876543");
			activity.findViewById(R.id.btnYes).performClick();
			TestSupport.clickLatestDialog(button);
			String[] sent = TestSupport.nextStarted(MessageService.class).getStringArrayExtra("editRecipients");
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 2 : 1, sent.length);
			assertEquals("Bo%%%0701234567", sent[0]);
		}
	}

	@Test
	public void withoutLocationServicesAsksThenSendsAnyway() throws Exception {
		// The send then relies on this saved fix: its latitude must appear in the SMS.
		TestSupport.useSavedLocation(59.3293, 18.0686, 30f);
		ConfirmActivity activity = openFromWidget();
		activity.findViewById(R.id.btnYes).performClick();
		assertEquals(activity.getString(R.string.no_location_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(TestSupport.app()).peekNextStartedService());

		// The neutral button sends despite the missing location service and finishes the screen.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		TestSupport.runNextMessageService();
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().contains("59.3293"));
	}

	/** Opens the confirm screen the way a tap on the widget does. */
	private static ConfirmActivity openFromWidget() {
		TestSupport.tapWidget(ID);
		// The widget tap must have started ConfirmActivity; that same intent builds the screen, so
		// it opens as the tap would open it.
		Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
	}

	private static EditText message(ConfirmActivity activity) {
		return (EditText) activity.findViewById(R.id.etMessage);
	}
}
