/*
 * Each click on the attached view starts a new PasswordRevealTask that briefly reveals the
 * etPrivatePhrase2 field.
 */
package se.garlelin.hereiam;

import android.view.View;

final class PrivatePhraseTwoRevealListener implements View.OnClickListener {
	final SendByRequestActivity activity;
	
	PrivatePhraseTwoRevealListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(View v) {
		new PasswordRevealTask(activity,
				R.id.etPrivatePhrase2).execute();
	}

}
