package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the help page on app-specific passwords from the password dialog.
 */
final class MoreInfoClickListener implements DialogInterface.OnClickListener {
	final HereIAmActivity activity;

	MoreInfoClickListener(HereIAmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/accounts/answer/185833")));
	}
}
