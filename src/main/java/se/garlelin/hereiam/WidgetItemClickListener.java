package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

/**
 * When a list item is clicked, calls WidgetConfigureActivity.addRecipient; the position and id are
 * ignored, so the helper gets no hint of which item was picked.
 */
final class WidgetItemClickListener implements AdapterView.OnItemClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetItemClickListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		WidgetConfigureActivity.addRecipient(this.activity);
	}
}
