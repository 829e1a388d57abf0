package se.garlelin.hereiam;

import android.view.View;

final class ConfirmSendListener implements View.OnClickListener
{
	final ConfirmActivity	w;

	ConfirmSendListener(final ConfirmActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final View v)
	{
		// Adds the entered recipient on click.
		ConfirmActivity.addRecipient(this.w);
	}
}
