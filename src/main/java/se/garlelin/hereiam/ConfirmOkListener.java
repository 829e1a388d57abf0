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
		// Sends first, then adds the entered number.
		ConfirmActivity.sendMessage(this.activity);
		ConfirmActivity.addEnteredNumber(this.activity);
	}
}
