/*
 * Shows the SMS-disabled hint as a long toast when clicked, using the adapter's context;
 * ContactAdapter puts it on the info button of non-email rows.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.Toast;

final class AdapterSmsHintListener implements View.OnClickListener 
{
	final ContactAdapter	adapter;

	AdapterSmsHintListener(final ContactAdapter contactAdapter)
	{
		this.adapter = contactAdapter;
	}

	@Override
	public final void onClick(final View v) 
	{
		// Reads the hint through the same adapter context that shows the toast.
		Toast.makeText(
			this.adapter.context,
			adapter.context.getText(R.string.sms_disabled_hint),
			Toast.LENGTH_LONG)
			.show();
	}
}
