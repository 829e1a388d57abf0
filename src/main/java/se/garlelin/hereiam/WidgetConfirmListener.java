package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetConfirmListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetConfirmListener(final WidgetConfigureActivity waa)
	{
		this.activity = waa;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Submits before proceed, so proceed runs after the entered value is handled.
		WidgetConfigureActivity.submit(this.activity);
		this.activity.proceed();
	}
}
