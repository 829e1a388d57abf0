/*
 * On a dialog click, empties ConfirmActivity's etPhoneNumber field and then calls
 * ConfirmActivity.sendMessage, never calling addRecipient, so any typed text is dropped rather
 * than added.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

final class ConfirmClearNumberListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmClearNumberListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		((AutoCompleteTextView)this.activity.findViewById(R.id.etPhoneNumber)).setText("");
		// The field is emptied before sendMessage runs.
		ConfirmActivity.sendMessage(this.activity);
	}
}
