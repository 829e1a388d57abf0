package se.garlelin.hereiam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS for send-by-request. A message from a trusted number, while the feature
 * is on and, with the private phrase on, holding that phrase, starts SendByRequestService, which
 * asks the user to send the location back. Other messages are left alone.
 */
public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences("sbr_prefs", Context.MODE_PRIVATE);
		Bundle extras = intent.getExtras();
		if (!settings.getBoolean("enable_sbr", false) || extras == null || extras.get("pdus") == null) {
			return;
		}

		String number = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : (Object[]) extras.get("pdus")) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
			number = sms.getOriginatingAddress();
			body.append(sms.getMessageBody());
		}
		if (number == null || (settings.getBoolean("enable_phrase", false)
				&& !body.toString().contains(settings.getString("private_phrase", "")))) {
			return;
		}

		// Trusted entries are stored as "name%%%number;" or "number;".
		for (String entry : settings.getString("trusted_numbers", "").split(";")) {
			String[] parts = entry.split("%%%");
			String trusted = parts[parts.length - 1];
			if (trusted.trim().length() > 0 && PhoneNumberUtils.compare(number, trusted)) {
				int appWidgetId = AppInitializer.nextWidgetId(context);
				Intent request = new Intent(context, SendByRequestService.class);
				request.setAction("se.garlelin.hereiam.SEND_MESSAGE" + appWidgetId);
				request.putExtra("appWidgetId", appWidgetId);
				request.putExtra("editRecipients", new String[] { number });
				request.putExtra("contactName", parts.length > 1 ? parts[0] : AppInitializer.getContactName(context, number));
				request.putExtra("notificationTag", "request_" + appWidgetId);
				request.putExtra("isSendRequest", true);
				context.startService(request);
				return;
			}
		}
	}
}
