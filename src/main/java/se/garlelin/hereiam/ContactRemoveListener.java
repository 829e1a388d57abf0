/*
 * Removes the entry at the index captured when its row was bound from the adapter's list, then
 * calls notifyDataSetChanged so rows are refreshed.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ContactRemoveListener implements View.OnClickListener
{
	final ContactAdapter	adapter;
	private final int		position;

	ContactRemoveListener(
		final ContactAdapter contactAdapter,
		final int position)
	{
		this.adapter = contactAdapter;
		this.position = position;
	}

	@Override
	public final void onClick(final View v)
	{
		this.adapter.items.remove(this.position);
		this.adapter.notifyDataSetChanged();
	}
}
