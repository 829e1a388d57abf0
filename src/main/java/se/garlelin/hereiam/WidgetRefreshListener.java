package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetRefreshListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetRefreshListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Continues without submitting or clearing the number field.
		this.w.saveWidgetConfig();
	}
}
