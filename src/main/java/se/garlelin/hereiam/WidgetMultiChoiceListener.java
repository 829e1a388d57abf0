package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Multi-choice dialog handler for WidgetConfigureActivity; its onClick ignores the item index and
 * checked state, so toggling records nothing here.
 */
final class WidgetMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetMultiChoiceListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
	}
}
