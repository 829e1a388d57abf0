package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

final class WidgetClearNumberListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetClearNumberListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		((AutoCompleteTextView)this.w.findViewById(R.id.etPhoneNumber)).setText("");
		// The field is emptied first, so saveWidgetConfig sees no pending number.
		this.w.saveWidgetConfig();
	}
}
