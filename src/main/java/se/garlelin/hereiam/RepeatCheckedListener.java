/*
 * Shows the timer dialog's repeat hint and stop-repeating controls while the repeat box is
 * checked, and sets them to GONE when it is unchecked so they take no space.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.CompoundButton;

final class RepeatCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final TimerDialog timerDialog;

	RepeatCheckedListener(TimerDialog timerdialog) {
		timerDialog = timerdialog;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    timerDialog.repeatInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE );
    timerDialog.stopRepeatingView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}
