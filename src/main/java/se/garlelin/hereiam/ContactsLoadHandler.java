/*
 * Handles ContactLoaderThread2's status messages on the handler's thread: "start" turns the
 * activity's loading state on; "done" refreshes the recipient adapter, turns loading off and shows
 * a short failure toast when contactsFailed is set. Other values do nothing.
 */
package se.garlelin.hereiam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ContactsLoadHandler extends Handler
{
	final WidgetConfigureActivity	activity;

	ContactsLoadHandler(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg)
	{
		final String status = msg.getData()
			.getString("message");

		if ("done".equals(status))
		{
			this.activity.recipientAdapter.notifyDataSetChanged();
			this.activity.setContactsLoading(false);

			if (this.activity.contactsFailed)
			{
				Toast.makeText(
					this.activity,
					this.activity.getText(R.string.failed_to_load_contacts),
					Toast.LENGTH_SHORT).show();
			}
		} else if ("start".equals(status))
		{
			this.activity.setContactsLoading(true);
		}
	}
}
