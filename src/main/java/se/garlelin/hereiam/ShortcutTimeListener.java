/*
 * Copies the time and repeat settings passed to this callback into the configuration screen's
 * repeat fields, then refreshes its timer text.
 */
package se.garlelin.hereiam;

final class ShortcutTimeListener implements TimeSelectionCallback {

	final ShortcutConfigureActivity activity;

	ShortcutTimeListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onTimeSelected(int hour, int minute, boolean enableRepeat, int stopAfter) {
	  activity.repeatHours = hour;
	  activity.repeatMinutes = minute;
      activity.repeatEnabled = enableRepeat;
      activity.repeatCount = stopAfter;
	  activity.updateTimerText();
	}
}
