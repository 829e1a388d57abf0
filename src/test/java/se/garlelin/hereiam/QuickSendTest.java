package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class QuickSendTest {

	@Test
	public void sendsLocationBySmsToAddedRecipient() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		QuickSendActivity activity = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText("0701234567");
		activity.findViewById(R.id.btnAdd).performClick();
		((EditText) activity.findViewById(R.id.etMessage)).setText("Here");
		activity.findViewById(R.id.btnYes).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

		TestSupport.runNextMessageService();
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Here"));
		assertTrue(sms.getText(), sms.getText().contains("59.3293"));
	}
}
