/*
 * Clicking any item in the attached list calls SendByRequestActivity.addRecipientFromInput; the
 * clicked position and row id are not used.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class SendByRequestItemClickListener implements AdapterView.OnItemClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestItemClickListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onItemClick(AdapterView adapterView, View view, int i,
			long l) {
		SendByRequestActivity.addRecipientFromInput(activity);
	}

}
