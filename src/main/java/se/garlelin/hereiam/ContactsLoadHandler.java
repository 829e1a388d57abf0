package se.garlelin.hereiam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Handles "start" and "done" messages from the contact loader; any other value is ignored.
 */
final class ContactsLoadHandler extends Handler
{
	final WidgetConfigureActivity	w;

	ContactsLoadHandler(final WidgetConfigureActivity waa)
	{
		this.w = waa;
	}

	@Override
	public final void handleMessage(final Message msg)
	{
		final String status = msg.getData()
			.getString("message");

		if ("done".equals(status))
		{
			this.w.recipientAdapter.notifyDataSetChanged();
			this.w.setDialogShown(false);

			// The failure flag set by the loader is read only once "done" arrives.
			if (this.w.contactsLoaded)
			{
				Toast.makeText(
					this.w,
					this.w.getText(R.string.failed_to_load_contacts),
					Toast.LENGTH_SHORT).show();
			}
		} else if ("start".equals(status))
		{
			this.w.setDialogShown(true);
		}
	}
}
