package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ConfirmCancelListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	w;

	ConfirmCancelListener(final ConfirmActivity waa)
	{
		this.w = waa;
	}

	/**
	 * Takes no action on click.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
