/*
 * Refreshes the activity's views through updateViewsForShareType whenever the attached spinner
 * reports a selection; which item was chosen is not passed on.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class QuickSendSpinnerListener implements AdapterView.OnItemSelectedListener {
	final QuickSendActivity activity;
	
	QuickSendSpinnerListener(QuickSendActivity quickSendActivity) {
		activity = quickSendActivity;
	}

	public final void onItemSelected(AdapterView adapterView, View view, int i,
			long l) {
		activity.updateViewsForShareType();
	}

	/**
	 * A cleared selection leaves the views as they are.
	 */
	public final void onNothingSelected(AdapterView adapterView) {
	}

}
