/*
 * Dialog button listener that starts a service with the intent fixed at construction; each click
 * sends that same intent through startService.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.Intent;

final class StartServiceOnClickListener implements DialogInterface.OnClickListener {
	private final Intent intent;
    final QuickSendActivity activity;

	StartServiceOnClickListener(QuickSendActivity quickSendActivity, Intent intent) {
		activity = quickSendActivity;
		this.intent = intent;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.startService(intent);
	}

}
