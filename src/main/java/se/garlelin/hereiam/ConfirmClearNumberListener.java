package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

final class ConfirmClearNumberListener implements DialogInterface.OnClickListener
{
	final ConfirmActivity	w;

	ConfirmClearNumberListener(final ConfirmActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		((AutoCompleteTextView)this.w.findViewById(R.id.etPhoneNumber)).setText("");
		// The field is emptied before sendMessage runs.
		ConfirmActivity.sendMessage(this.w);
	}
}
