/*
 * Rate-later dialog button: nothing is stored, so never_rate stays as it was; it only logs a
 * rateLater page view when tracking is on.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class RateLaterListener implements DialogInterface.OnClickListener {

	final QuickSendActivity activity;
	private final boolean shouldTrack;

	RateLaterListener(QuickSendActivity activity, boolean shouldTrack) {
		super();
		this.activity = activity;
		this.shouldTrack = shouldTrack;
	}

	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		if (shouldTrack) {
			QuickSendActivity.analytics.trackPageView("rateLater");
		}
	}

}
