package se.garlelin.hereiam;

import android.view.View;

final class WidgetShowDialogListener implements View.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetShowDialogListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final View v)
	{
		// Opens the activity's managed dialog with id 0.
		this.w.showDialog(0);
	}
}
