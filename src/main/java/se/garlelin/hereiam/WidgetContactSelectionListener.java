package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

/**
 * Adds each checked name to the adapter as contactId, "%%%" and the name, e.g. "7" and "Home" give
 * "7%%%Home".
 */
final class WidgetContactSelectionListener implements android.content.DialogInterface.OnClickListener
{
	final WidgetConfigureActivity	activity;
	private final boolean[]			checked;
	private final String			contactId;
	private final List				names;

	WidgetContactSelectionListener(
		final WidgetConfigureActivity activity,
		final boolean[] lchecked,
		final String contactId,
		final List names)
	{
		this.activity = activity;
		this.checked = lchecked;
		this.contactId = contactId;
		this.names = names;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// checked and names match by index, so names needs at least checked.length entries.
		for (int i = 0; i < this.checked.length; i++)
		{
			if (this.checked[i])
			{
				this.activity.recipientAdapter.addNumber(this.contactId + "%%%" + (String)this.names.get(i));
			}
		}
	}
}
