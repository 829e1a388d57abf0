/*
 * Loads contacts on its own thread and refills the activity's contact adapter. The work is
 * bracketed by a "start" and a "done" message, each stored under the "message" key of a data
 * bundle and sent to the given handler.
 */
package se.garlelin.hereiam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

final class QuickSendContactsLoader extends Thread {
	Handler handler;
	final QuickSendActivity activity;

	public QuickSendContactsLoader(QuickSendActivity quickSendActivity, Handler handler) {
		activity = quickSendActivity;
		this.handler = handler;
	}

	public final void run() {
		try {
			// Reset before loading. It is set true on failure, in the catch below or in loadContacts.
			activity.contactsFailed = false;

			Message startMsg = handler.obtainMessage();
			Bundle startDataBundle = new Bundle();
			startDataBundle.putString("message", "start");
			startMsg.setData(startDataBundle);
			handler.sendMessage(startMsg);
			
			activity.contactAdapter.replaceItems(activity.loadContacts());
		} catch (Exception e) {
			// Any exception is logged under the HereIAm tag, and the contact adapter gets an empty
			// list in place of loaded contacts.
			Log.e("HereIAm", "Failed to load contacts", e);
			activity.contactsFailed = true;
			activity.contactAdapter.replaceItems(new ArrayList());
		} finally {
			// Sent from finally, so "done" follows "start" after failure as well as success.
			Message endMsg = handler.obtainMessage();
			Bundle endDataBundle = new Bundle();
			endDataBundle.putString("message", "done");
			endMsg.setData(endDataBundle);
			handler.sendMessage(endMsg);
		}
	}
}
