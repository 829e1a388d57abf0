package se.garlelin.hereiam;

import android.view.View;

final class ConfirmShowDialogListener implements View.OnClickListener
{
	final ConfirmActivity	w;

	ConfirmShowDialogListener(final ConfirmActivity waa)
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
