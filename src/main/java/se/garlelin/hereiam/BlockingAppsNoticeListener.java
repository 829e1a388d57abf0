/*
 * Click listener for the OK button of the blocking-apps notice; the click runs no code, and the
 * dialog closes by itself afterwards.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class BlockingAppsNoticeListener implements DialogInterface.OnClickListener {
	final BlockingAppsCheckListener owner;

	BlockingAppsNoticeListener(BlockingAppsCheckListener blockingAppsCheckListener) {
		owner = blockingAppsCheckListener;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}

}
