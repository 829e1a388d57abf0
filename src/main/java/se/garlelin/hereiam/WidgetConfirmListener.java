package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetConfirmListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetConfirmListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Adds before saving, so saveWidgetConfig runs after the entered value is handled.
		WidgetConfigureActivity.addRecipient(this.activity);
		this.activity.saveWidgetConfig();
	}
}
