/*
 * Dialog click handler holding a WidgetConfigureActivity; its onClick takes no action, so a click
 * changes no state here.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetCancelListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetCancelListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
	}
}
