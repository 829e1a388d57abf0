/*
 * Dialog handler that commits the recipient typed into ConfirmActivity and then triggers sending,
 * both through the activity's static helpers with the activity passed in.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ConfirmOkListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmOkListener(final ConfirmActivity confirmActivity)
	{
		this.activity = confirmActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Adds the entered number first, then sends.
		ConfirmActivity.addRecipient(this.activity);
		ConfirmActivity.sendMessage(this.activity);
	}
}
