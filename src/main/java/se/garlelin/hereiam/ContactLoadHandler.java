/*
 * Turns status messages from the contact loading thread into screen updates on the handler's
 * thread: "start" shows the loading state, and "done" refreshes the contact list, clears the
 * loading state and shows a toast if loading failed.
 */
package se.garlelin.hereiam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ContactLoadHandler extends Handler {

  final ShortcutConfigureActivity activity;

  ContactLoadHandler(ShortcutConfigureActivity shortcutconfigureactivity) {
    activity = shortcutconfigureactivity;
  }

  @Override
    public final void handleMessage(Message msg) {
    // A message with no "message" string gives null, which matches neither branch and is ignored.
    String message = msg.getData().getString("message");
    if ("done".equals(message)) {
      activity.contactAdapter.notifyDataSetChanged();
      activity.setContactsLoading(false);
      if (activity.contactsFailed) {
        Toast.makeText(activity, activity.getText(R.string.failed_to_load_contacts), Toast.LENGTH_SHORT).show();
      }
    } else if ("start".equals(message)) {
      activity.setContactsLoading(true);
    }
  }
}
