/*
 * Closes the ConfirmActivity by calling finish when the view it is attached to is clicked.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ConfirmFinishListener implements View.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmFinishListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		this.activity.finish();
	}
}
