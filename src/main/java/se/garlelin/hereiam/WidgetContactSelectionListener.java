package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

/**
 * Adds each checked number to the adapter as the contact name, "%%%" and the number, e.g. "Ann"
 * and "555 123" give "Ann%%%555 123".
 */
final class WidgetContactSelectionListener implements android.content.DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;
	private final boolean[]			checked;
	private final String			contactName;
	private final List				numbers;

	WidgetContactSelectionListener(
		final WidgetConfigureActivity activity,
		final boolean[] checked,
		final String contactName,
		final List numbers)
	{
		this.activity = activity;
		this.checked = checked;
		this.contactName = contactName;
		this.numbers = numbers;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// checked and numbers match by index, so numbers needs at least checked.length entries.
		for (int i = 0; i < this.checked.length; i++)
		{
			if (this.checked[i])
			{
				this.activity.recipientAdapter.addNumber(this.contactName + "%%%" + (String)this.numbers.get(i));
			}
		}
	}
}
