package se.garlelin.hereiam;

import android.view.View;

/**
 * On a view click, calls the static WidgetConfigureActivity.addRecipient with its activity and
 * does nothing else.
 */
final class WidgetReloadListener implements View.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetReloadListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		WidgetConfigureActivity.addRecipient(this.activity);
	}
}
