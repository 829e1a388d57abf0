/*
 * Toggle listener: any check change makes the activity redo its share-type view setup, whatever
 * the new state.
 */
package se.garlelin.hereiam;

import android.widget.CompoundButton;

final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {

	ToggleChangeListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity;
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.updateViewsForShareType();

	}

}
