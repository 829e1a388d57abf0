package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

/**
 * Empties the phone number field, then sends without the typed number.
 */
final class ClearNumberListener implements DialogInterface.OnClickListener {
	ClearNumberListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity; 

	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText("");
		QuickSendActivity.send(activity);
	}

}
