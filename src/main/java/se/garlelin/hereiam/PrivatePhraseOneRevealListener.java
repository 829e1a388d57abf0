/*
 * Each click on the attached view starts a new PasswordRevealTask that briefly reveals the
 * etPrivatePhrase1 field.
 */
package se.garlelin.hereiam;

import android.view.View;

final class PrivatePhraseOneRevealListener implements View.OnClickListener {
	final SendByRequestActivity activity;
	
	PrivatePhraseOneRevealListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(View v) {
		new PasswordRevealTask(activity,
				R.id.etPrivatePhrase1).execute();
	}

}
