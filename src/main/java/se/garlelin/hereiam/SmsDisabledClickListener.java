/*
 * Click handler that shows a long toast with the SMS-disabled hint text.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.Toast;

final class SmsDisabledClickListener implements View.OnClickListener {

	SmsDisabledClickListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	final QuickSendActivity activity;

	@Override
	public final void onClick(View v) {
		Toast.makeText(activity, activity.getText(R.string.sms_disabled_hint), Toast.LENGTH_LONG).show();
	}
}
