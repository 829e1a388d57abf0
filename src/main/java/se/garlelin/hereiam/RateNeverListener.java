/*
 * Rate prompt's "never" button: it persists never_rate as true with a synchronous commit, then
 * logs a rateNever page view if tracking is enabled.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateNeverListener implements DialogInterface.OnClickListener {

	final QuickSendActivity activity;
	private final SharedPreferences prefs;
	private final boolean shouldTrack;

	RateNeverListener(QuickSendActivity activity, SharedPreferences prefs, boolean shouldTrack) {
		super();
		this.activity = activity;
		this.prefs = prefs;
		this.shouldTrack = shouldTrack;
	}

	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("never_rate", true);
		editor.commit();
		if (shouldTrack) {
			QuickSendActivity.analytics.trackPageView("rateNever");
		}
	}

}
