package se.garlelin.hereiam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

//Handler for the contacts loading thread.
final class ContactsResultHandler extends Handler {

	/**
	 * super() binds to the current thread's Looper, so it must be created on a thread that has
	 * one; messages are handled there.
	 */
	ContactsResultHandler(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity;
	
	@Override
	public final void handleMessage(Message msg)  {
		String message = msg.getData().getString("message");
		// "done" refreshes the recipient list and ends the progress state. The failure toast shows
		// when contactsFailed is set. Other messages are ignored.
		if ("done".equals(message)) {
			activity.recipientAdapter.notifyDataSetChanged();
			activity.setContactsLoading(false);
	        if (activity.contactsFailed) {
	        	Toast.makeText(activity, activity.getString(R.string.failed_to_load_contacts), 
	        			Toast.LENGTH_SHORT).show();
	        }
		} else if ("start".equals(message)) {
			activity.setContactsLoading(true);
		}
	}
}
