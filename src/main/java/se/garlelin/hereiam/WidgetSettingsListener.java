package se.garlelin.hereiam;

final class WidgetSettingsListener implements TimeSelectionCallback
{
	final WidgetConfigureActivity	activity;

	WidgetSettingsListener(final WidgetConfigureActivity waa)
	{
		this.activity = waa;
	}

	/**
	 * Copies the chosen values into the activity before calling onTimeChanged, so that call sees
	 * the new settings.
	 */
	@Override
	public final void onTimeSelected(final int hour, final int minute, final boolean endless, final int days)
	{
		this.activity.hour = hour;
		this.activity.minute = minute;
		this.activity.endless = endless;
		this.activity.days = days;
		this.activity.onTimeChanged();
	}
}
