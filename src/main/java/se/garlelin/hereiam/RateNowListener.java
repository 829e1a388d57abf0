/*
 * Rate-now dialog button: it logs a rateNow page view when tracking is on, marks never_rate so the
 * prompt is not shown again, and then launches the given intent.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

final class RateNowListener implements DialogInterface.OnClickListener {

	final QuickSendActivity activity;
	private final boolean shouldTrack;
	private final SharedPreferences prefs;
	private final Intent intent;

	RateNowListener(QuickSendActivity activity, boolean shouldTrack, SharedPreferences prefs, Intent intent) {
		super();
		this.activity = activity;
		this.shouldTrack = shouldTrack;
		this.prefs = prefs;
		this.intent = intent;
	}

	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		if (shouldTrack) {
			QuickSendActivity.analytics.trackPageView("rateNow");
		}
		// The flag is committed before startActivity, so it is saved even though the activity goes
		// to the background.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("never_rate", true);
		editor.commit();

        activity.startActivity(intent);
	}
}
