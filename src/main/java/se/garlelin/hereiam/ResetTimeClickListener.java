/*
 * Resets the timer dialog to zero hours and minutes with repeating off and a stop count of zero,
 * then reports those values to the callback at once.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ResetTimeClickListener implements DialogInterface.OnClickListener {

	final TimerDialog timerDialog;

	ResetTimeClickListener(TimerDialog timerdialog) {
		timerDialog = timerdialog;
	}

	public final void onClick(DialogInterface dialog, int which) {
		timerDialog.timePicker.clearFocus();
		timerDialog.timePicker.setCurrentHour(0);
		timerDialog.timePicker.setCurrentMinute(0);
		// Unchecking fires the dialog's checked listener, which hides the repeat views.
		timerDialog.repeatCheckBox.setChecked(false);
		timerDialog.stopCount = 0;
		// Position 0 is the option updateRepeatInfo treats as no limit.
		timerDialog.stopSpinner.setSelection(0);
		// Values are read back from the widgets, so the callback receives 0, 0, false and 0.
		timerDialog.callback.onTimeSelected(timerDialog.timePicker.getCurrentHour(), 
				timerDialog.timePicker.getCurrentMinute(),
				timerDialog.repeatCheckBox.isChecked(),
				timerDialog.stopCount);
	}
}
