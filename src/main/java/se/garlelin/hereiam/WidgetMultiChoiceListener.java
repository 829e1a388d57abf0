package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final WidgetConfigureActivity	w;

	WidgetMultiChoiceListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	/**
	 * Ignores each toggle and keeps no selection state.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
	}
}
