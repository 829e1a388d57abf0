/*
 * On a view click, calls ConfirmActivity.sendMessage directly, without adding the typed recipient
 * first.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ConfirmReloadListener implements View.OnClickListener
{
	final ConfirmActivity	activity;

	ConfirmReloadListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		ConfirmActivity.sendMessage(this.activity);
	}
}
