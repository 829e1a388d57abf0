/*
 * When the set button is pressed, reports the timer dialog's hour, minute, repeat flag and stop
 * count to the dialog's callback.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SetTimeClickListener implements android.content.DialogInterface.OnClickListener {

	final TimerDialog timerDialog;

	SetTimeClickListener(TimerDialog timerdialog) {
		timerDialog = timerdialog;
	}

	public final void onClick(DialogInterface dialog, int which) {
		timerDialog.timePicker.clearFocus();
		// stopCount is the value updateRepeatInfo last derived from the stop spinner.
		timerDialog.callback.onTimeSelected(timerDialog.timePicker.getCurrentHour(), 
				timerDialog.timePicker.getCurrentMinute(),
				timerDialog.repeatCheckBox.isChecked(),
				timerDialog.stopCount);
	}
}
