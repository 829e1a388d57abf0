/*
 * Receives the picked timer settings, copies them into the activity's fields, and then refreshes
 * the timer display.
 */
package se.garlelin.hereiam;

final class QuickSendSettingsListener implements TimeSelectionCallback {

	final QuickSendActivity activity;

	QuickSendSettingsListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onTimeSelected(int hours, int minutes, boolean repeat, int repeatCount) {
		activity.timerHours=hours;
		activity.timerMinutes=minutes;
		activity.timerRepeat=repeat;
		activity.repeatCount=repeatCount;
		// The text is refreshed only after all four fields are set, so it reflects the whole
		// selection.
		activity.updateTimerText();
	}

}
