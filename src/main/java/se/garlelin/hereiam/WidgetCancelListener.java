package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetCancelListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetCancelListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	/**
	 * Takes no action on click.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
