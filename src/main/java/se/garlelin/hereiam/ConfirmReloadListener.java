package se.garlelin.hereiam;

import android.view.View;

final class ConfirmReloadListener implements View.OnClickListener
{
	final ConfirmActivity	w;

	ConfirmReloadListener(final ConfirmActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final View v)
	{
		// Sends the message on click.
		ConfirmActivity.sendMessage(this.w);
	}
}
