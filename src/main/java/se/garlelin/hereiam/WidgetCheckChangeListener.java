/*
 * Forwards a compound button's checked-state changes to
 * WidgetConfigureActivity.updateShareTypeViews, passing no argument about which button changed or
 * how.
 */
package se.garlelin.hereiam;

import android.widget.CompoundButton;

final class WidgetCheckChangeListener implements CompoundButton.OnCheckedChangeListener
{
	final WidgetConfigureActivity	activity;

	WidgetCheckChangeListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// Checking and unchecking both trigger updateShareTypeViews.
		this.activity.updateShareTypeViews();
	}
}
