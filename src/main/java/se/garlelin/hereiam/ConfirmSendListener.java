/*
 * View click handler that passes its ConfirmActivity to the static addRecipient helper; unlike
 * ConfirmOkListener, it sends nothing afterwards.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ConfirmSendListener implements View.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmSendListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		// Adds the entered recipient on click.
		ConfirmActivity.addRecipient(this.activity);
	}
}
