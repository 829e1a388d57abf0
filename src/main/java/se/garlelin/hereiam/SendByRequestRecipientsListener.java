/*
 * When the dialog's button is pressed, adds one recipient entry for each checked item.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

final class SendByRequestRecipientsListener implements DialogInterface.OnClickListener {
	private final String prefix;
	private final boolean[] selected;
	final SendByRequestActivity activity;
	private final List items;

	SendByRequestRecipientsListener(SendByRequestActivity sendByRequestActivity, boolean[] checkedItems,
			String prefix, List listItems) {
		activity = sendByRequestActivity;
		selected = checkedItems;
		this.prefix = prefix;
		items = listItems;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Each entry is the prefix, "%%%", then the item: with prefix P, checks [true, false,
		// true] and items [a, b, c] it adds "P%%%a" and "P%%%c". items needs at least as many
		// entries as the checks array.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				activity.recipientAdapter.addNumber(prefix
						+ "%%%" + (String) items.get(i));
			}
		}
	}
}
