package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dialog click handler that opens the system location source settings screen from the
 * ConfirmActivity using Settings.ACTION_LOCATION_SOURCE_SETTINGS; the activity is not finished.
 */
final class OpenLocationSettingsListener2 implements DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;

	OpenLocationSettingsListener2(final ConfirmActivity confirmActivity)
	{
		this.activity = confirmActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.activity.startActivity(new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
