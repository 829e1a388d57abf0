/*
 * Fills the activity's suggestion adapter from readContacts on a separate thread. A "start"
 * message goes to the handler before reading and a "done" message after it, each under the
 * "message" key of its data bundle. contactsFailed is cleared first, so the value the handler sees
 * with "done" belongs to this run.
 */
package se.garlelin.hereiam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

final class SendByRequestContactsLoader extends Thread {
	final SendByRequestActivity activity;
	Handler handler;

	public SendByRequestContactsLoader(SendByRequestActivity sendByRequestActivity,
			Handler handler) {
		activity = sendByRequestActivity;
		this.handler = handler;
	}

	public final void run() {
		try {
			activity.contactsFailed = false;

			Message startMsg = handler.obtainMessage();
			Bundle startDataBundle = new Bundle();
			startDataBundle.putString("message", "start");
			startMsg.setData(startDataBundle);
			handler.sendMessage(startMsg);
			activity.suggestionAdapter.replaceItems(activity
					.readContacts());
		} catch (Exception e) {
			Log.e("HereIAm", "Failed to load contacts", e);
			// Set true on failure, here or in readContacts. The empty list then replaces any stale suggestions.
			activity.contactsFailed = true;
			activity.suggestionAdapter.replaceItems(new ArrayList());
		} finally {
			// Sent from finally, so the handler gets "done" after failure as well as success.
			Message endMsg = handler.obtainMessage();
			Bundle endDataBundle = new Bundle();
			endDataBundle.putString("message", "done");
			endMsg.setData(endDataBundle);
			handler.sendMessage(endMsg);
		}
	}
}
