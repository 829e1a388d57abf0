/*
 * Forwards item selections from an AdapterView to WidgetConfigureActivity.updateShareTypeViews,
 * ignoring the chosen position and id. WidgetCheckChangeListener calls the same method, so spinner
 * and checkbox changes share one update path.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class WidgetSelectionListener implements AdapterView.OnItemSelectedListener
{
	final WidgetConfigureActivity	activity;

	WidgetSelectionListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Any selected item triggers updateShareTypeViews. Clearing the selection does nothing.
		this.activity.updateShareTypeViews();
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent)
	{
	}
}
