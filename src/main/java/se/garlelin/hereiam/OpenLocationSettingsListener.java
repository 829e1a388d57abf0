/*
 * Dialog button that opens the system location source settings screen, so the user can turn on a
 * location provider.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

	final QuickSendActivity activity;

	OpenLocationSettingsListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivity(
	              new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

}
