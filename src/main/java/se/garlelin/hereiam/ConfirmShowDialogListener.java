/*
 * On a view click, asks the ConfirmActivity to show its dialog with id 0 through showDialog.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ConfirmShowDialogListener implements View.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmShowDialogListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		this.activity.showDialog(0);
	}
}
