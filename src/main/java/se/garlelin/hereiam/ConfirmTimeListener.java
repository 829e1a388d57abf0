/*
 * Receives a chosen time and repeat settings, copies them into the confirm screen's fields, then
 * has that screen refresh its timer label.
 */
package se.garlelin.hereiam;

final class ConfirmTimeListener implements TimeSelectionCallback {

	final ConfirmActivity activity;

	ConfirmTimeListener(ConfirmActivity confirmactivity) {
		activity = confirmactivity;
	}

	@Override
	public final void onTimeSelected(int hourOfDay, int minute, boolean isRepeating, int numRepeats) {
		activity.hours    = hourOfDay;
		activity.minutes  = minute;
		activity.repeat   = isRepeating;
		activity.numRepeats = numRepeats;
		// Runs after all four fields are set, so the label reflects the whole new selection at
		// once.
		activity.updateTimerLabel();
	}
}
