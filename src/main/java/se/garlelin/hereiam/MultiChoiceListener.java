/*
 * Checkbox handler for a multi-choice dialog; toggling an item runs no code here.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final QuickSendActivity activity;

	MultiChoiceListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int pos,	boolean isSelected) {
		// Not handled.
	}

}
