package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Dialog click handler that closes WidgetConfigureActivity with finish, without calling
 * saveWidgetConfig.
 */
final class WidgetFinishListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetFinishListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.activity.finish();
	}
}
