package se.garlelin.hereiam;

import android.view.View;

final class WidgetReloadListener implements View.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetReloadListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final View v)
	{
		// Submits the entered value on click.
		WidgetConfigureActivity.addRecipient(this.w);
	}
}
