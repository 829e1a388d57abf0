/*
 * Clicking any item in the attached list runs QuickSendActivity.addRecipientFromInput for the
 * stored activity.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class QuickSendItemClickListener implements AdapterView.OnItemClickListener {
	final QuickSendActivity activity;
	
	QuickSendItemClickListener(QuickSendActivity quickSendActivity) {
		activity = quickSendActivity;
	}

	public final void onItemClick(AdapterView adapterView, View view, int i,
			long l) {
		// The clicked position and row id are not used; the recipient comes from
		// addRecipientFromInput alone.
		QuickSendActivity.addRecipientFromInput(activity);
	}

}
