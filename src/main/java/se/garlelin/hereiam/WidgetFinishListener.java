package se.garlelin.hereiam;

import android.content.DialogInterface;

final class WidgetFinishListener implements DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	w;

	WidgetFinishListener(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Closes the configure activity without submitting.
		this.w.finish();
	}
}
