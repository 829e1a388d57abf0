/*
 * On confirm, adds each checked item to the activity's recipient adapter.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

final class MultiSelectSendListener implements DialogInterface.OnClickListener {

	final QuickSendActivity activity;
	private final boolean[] selected;
	private final String prefix;
	private final List items;

	MultiSelectSendListener(QuickSendActivity activity, boolean[] selected, String prefix, List items) {
		super();
		this.activity = activity;
		this.selected = selected;
		this.prefix = prefix;
		this.items = items;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				// Each entry is the prefix, then "%%%", then the item text; for example, prefix
				// "Home" and item "555" give "Home%%%555". selected and items must be aligned by
				// index.
				activity.recipientAdapter.addNumber(prefix + "%%%" + (String) items.get(i));
			}
		}
	}

}
