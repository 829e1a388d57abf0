/*
 * Shows the SMS-disabled hint as a long toast on click, using the ConfirmActivity itself as the
 * context and fetching the text with getString.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.Toast;

final class ConfirmSmsHintListener implements View.OnClickListener 
{
	final ConfirmActivity	activity;

	ConfirmSmsHintListener(final ConfirmActivity confirmActivity)
	{
		this.activity = confirmActivity;
	}

	@Override
	public final void onClick(final View v) 
	{
		Toast.makeText(
			this.activity,
			activity.getString(R.string.sms_disabled_hint),
			Toast.LENGTH_LONG)
			.show();
	}
}
