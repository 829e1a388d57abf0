/*
 * Recomputes the timer dialog's repeat hint and stop count whenever a stop-repeating option is
 * picked; losing the selection does nothing.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class RepeatSpinnerListener implements AdapterView.OnItemSelectedListener {

  final TimerDialog timerDialog;

  RepeatSpinnerListener(TimerDialog timerdialog) {
    timerDialog = timerdialog;
  }

  public final void onItemSelected(AdapterView parent, View v, int pos, long id) {
    timerDialog.updateRepeatInfo();
  }

  public final void onNothingSelected(AdapterView parent) {}
}
