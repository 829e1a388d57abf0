package se.garlelin.hereiam;

import android.view.View;

/**
 * On a view click, asks the WidgetConfigureActivity to show its dialog with id 0 through
 * showDialog.
 */
final class WidgetShowDialogListener implements View.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetShowDialogListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		this.activity.showDialog(0);
	}
}
