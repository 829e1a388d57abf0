/*
 * Handles the timer dialog's cancel button by clearing focus from its time picker; no time is
 * reported to the dialog's callback.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class CancelTimeClickListener implements DialogInterface.OnClickListener {

  final TimerDialog timerDialog;

  CancelTimeClickListener(TimerDialog timerdialog) {
    timerDialog = timerdialog;
  }

  public final void onClick(DialogInterface dialog, int which) {
    timerDialog.timePicker.clearFocus();
  }
}
