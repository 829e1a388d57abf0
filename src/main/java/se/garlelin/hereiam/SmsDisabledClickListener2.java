/*
 * View click handler that shows a long toast with the SMS-disabled hint text; it changes no state
 * of the configuration screen.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.Toast;

final class SmsDisabledClickListener2 implements android.view.View.OnClickListener {

	final ShortcutConfigureActivity activity;

	SmsDisabledClickListener2(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(View view) {
		Toast.makeText(activity, activity.getText(R.string.sms_disabled_hint), Toast.LENGTH_LONG).show();
	}
}
