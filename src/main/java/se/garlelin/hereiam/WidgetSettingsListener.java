package se.garlelin.hereiam;

final class WidgetSettingsListener implements TimeSelectionCallback
{
	final WidgetConfigureActivity	activity;

	WidgetSettingsListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Copies the chosen values into the activity before calling updateTimerText, so that call sees
	 * the new settings.
	 */
	@Override
	public final void onTimeSelected(final int hour, final int minute, final boolean repeat, final int repeatCount)
	{
		this.activity.hours = hour;
		this.activity.minutes = minute;
		this.activity.repeat = repeat;
		this.activity.repeatCount = repeatCount;
		this.activity.updateTimerText();
	}
}
