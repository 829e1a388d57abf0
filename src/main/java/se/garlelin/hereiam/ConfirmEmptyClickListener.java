package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Dialog click handler holding a ConfirmActivity; its onClick takes no action, so a click changes
 * no state here.
 */
final class ConfirmEmptyClickListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmEmptyClickListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
