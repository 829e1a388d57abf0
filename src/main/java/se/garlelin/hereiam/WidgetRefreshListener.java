package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Dialog click handler that calls saveWidgetConfig directly, without calling addRecipient first as
 * WidgetConfirmListener does.
 */
final class WidgetRefreshListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetRefreshListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.activity.saveWidgetConfig();
	}
}
