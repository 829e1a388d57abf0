package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

/**
 * Adds each checked address to the adapter as the display name, "%%%" and the address, e.g.
 * "Ann%%%555 123".
 */
final class ConfirmContactSelectionListener implements android.content.DialogInterface.OnClickListener
{
	final ConfirmActivity	activity;
	private final boolean[]			checked;
	private final String			displayName;
	private final List				addresses;

	ConfirmContactSelectionListener(
		final ConfirmActivity confirmActivity,
		final boolean[] checked,
		final String displayName,
		final List addresses)
	{
		this.activity = confirmActivity;
		this.checked = checked;
		this.displayName = displayName;
		this.addresses = addresses;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// checked and addresses match by index, so addresses needs at least checked.length entries.
		for (int i = 0; i < this.checked.length; i++)
		{
			if (this.checked[i])
			{
				this.activity.adapter.addNumber(this.displayName + "%%%" + (String)this.addresses.get(i));
			}
		}
	}
}
