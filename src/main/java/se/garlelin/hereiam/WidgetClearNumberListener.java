/*
 * Dialog click handler that empties WidgetConfigureActivity's etPhoneNumber field and then saves
 * the widget configuration, without passing the typed text to addRecipient first.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

final class WidgetClearNumberListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetClearNumberListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		((AutoCompleteTextView)this.activity.findViewById(R.id.etPhoneNumber)).setText("");
		// The field is emptied first, so saveWidgetConfig sees no pending number.
		this.activity.saveWidgetConfig();
	}
}
