/*
 * Receives the contact loader's status messages and updates the activity's loading state and
 * recipient list from them.
 */
package se.garlelin.hereiam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class SendByRequestMessageHandler extends Handler {
	final SendByRequestActivity activity;
	
	SendByRequestMessageHandler(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	/**
	 * Runs on the handler's thread. "start" marks the contacts as loading and "done" clears the mark.
	 */
	public final void handleMessage(Message message) {
		String status = message.getData().getString("message");
		// A message without the "message" key yields null and matches neither branch, as does any
		// other status value.
		if ("done".equals(status)) {
			// On "done" the recipient adapter is refreshed before the loading mark is cleared, and
			// a short toast follows only if the loader set contactsFailed.
			activity.recipientAdapter.notifyDataSetChanged();
			activity.setContactsLoading(false);
			if (activity.contactsFailed)
				Toast.makeText(
						activity,
						activity.getText(R.string.failed_to_load_contacts),
						Toast.LENGTH_SHORT).show();
		} else if ("start".equals(status)) {
			activity.setContactsLoading(true);
		}
	}

}
