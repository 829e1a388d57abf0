package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ConfirmMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final ConfirmActivity	w;

	ConfirmMultiChoiceListener(final ConfirmActivity waa)
	{
		this.w = waa;
	}

	/**
	 * Ignores each toggle and keeps no selection state.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
	{
	}
}
