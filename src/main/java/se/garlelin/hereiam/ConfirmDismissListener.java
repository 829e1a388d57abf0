package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Dialog click handler holding a ConfirmActivity; its onClick takes no action, so a click changes
 * no state here.
 */
final class ConfirmDismissListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmDismissListener(final ConfirmActivity confirmActivity)
	{
		this.activity = confirmActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
