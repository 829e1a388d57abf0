/*
 * Loads contacts off the UI thread and reports to a handler: "start" before loading and "done"
 * afterwards, on both success and failure. On failure the adapter gets an empty list and the
 * failure flag is set, so the handler can warn the user.
 */
package se.garlelin.hereiam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

final class ContactLoaderThread extends Thread {

	final ShortcutConfigureActivity activity;

	Handler handler;

	public ContactLoaderThread(ShortcutConfigureActivity shortcutconfigureactivity, Handler handler) {
		activity = shortcutconfigureactivity;
		this.handler = handler;
	}

	@Override
	public final void run() {
    try {
      // Reset before loading, so a failure from an earlier run does not bring up the toast after a
      // successful retry.
      activity.contactsFailed = false;
      Message msg = handler.obtainMessage();
      Bundle bundle = new Bundle();
      bundle.putString("message", "start");
      msg.setData(bundle);
      handler.sendMessage(msg);
      ArrayList contacts = activity.loadContacts();
      activity.contactAdapter.replaceItems(contacts);
    } catch (Exception e) {
    	Log.e("HereIAm", "Failed to load contacts", e);
    	activity.contactsFailed = true;
    	activity.contactAdapter.replaceItems(new ArrayList());
    } finally {
      // Sent from finally, so the handler is told to clear the loading state after success and
      // failure alike.
      Message msg = handler.obtainMessage();
      Bundle bundle = new Bundle();
      bundle.putString("message", "done");
      msg.setData(bundle);
      handler.sendMessage(msg);
    }
  }
}
