/*
 * On a dialog click, starts the service described by ConfirmActivity's intent field and then
 * closes the activity with finish.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class StartServiceListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	StartServiceListener(final ConfirmActivity confirmActivity)
	{
		this.activity = confirmActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.activity.startService(this.activity.intent);
		this.activity.finish();
	}
}
