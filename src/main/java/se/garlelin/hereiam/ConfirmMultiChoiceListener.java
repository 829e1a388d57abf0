/*
 * Multi-choice dialog handler for ConfirmActivity; its onClick ignores the item index and checked
 * state, so toggling an item records nothing here.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ConfirmMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final ConfirmActivity	activity;

	ConfirmMultiChoiceListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
	{
	}
}
