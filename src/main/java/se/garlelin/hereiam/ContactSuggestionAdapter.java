/*
 * Adapter for an autocomplete list of LabelPair suggestions, each shown in the autocomplete_row
 * layout. It does not copy the given list: the same list object becomes ArrayAdapter's backing
 * list and this class's items. A shallow clone is kept in originalItems alongside the
 * ContactFilter returned by getFilter. replaceItems rewrites the shared list in place and takes a
 * fresh clone. getView puts the detail on the main line and the label beneath it, or only the
 * detail when there is no label.
 */
package se.garlelin.hereiam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for recipient suggestions, filtered through a ContactFilter. 
 */
public final class ContactSuggestionAdapter extends ArrayAdapter {

	ArrayList items;

	/**
	 * Shallow snapshot of items taken at construction and retaken on each replaceItems; items
	 * added later through addItem do not appear in it.
	 */
	ArrayList<LabelPair> originalItems;

	Filter filter;
	private int layoutId;

	public ContactSuggestionAdapter(Context context, ArrayList items) {
		super(context, R.layout.autocomplete_row, items);
		filter = new ContactFilter(this);
		this.items = items;
		// The clone keeps its own element order, so clearing or refilling items does not change
		// this snapshot.
		this.originalItems = (ArrayList) items.clone();

		layoutId = R.layout.autocomplete_row;
	}

	public final void replaceItems(ArrayList items) {
		this.items.clear();
		this.items.addAll(items);
		// The snapshot is retaken after the refill, so it matches the new contents rather than the
		// old ones.
		originalItems = (ArrayList) this.items.clone();
	}

	public final void addItem(LabelPair item) {
		synchronized (items) {
			super.add(item);
		}
	}

	@Override
	public final void add(Object item) {
		// Every add goes through addItem and its lock on items. A non-LabelPair item throws
		// ClassCastException.
		addItem((LabelPair) item);
	}

	@Override
	public final Filter getFilter() {
		return filter;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only a fresh row is inflated, with no parent, from
		// autocomplete_row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
		}

		LabelPair item = (LabelPair) items.get(position);

		TextView primaryView = (TextView) convertView.findViewById(R.id.tvName);
		TextView secondaryView = (TextView) convertView.findViewById(R.id.tvNumber);

		// A null or whitespace-only label counts as absent. With label "Mobile", tvName shows the
		// detail and tvNumber shows "Mobile". With a blank label, tvName is emptied and tvNumber
		// shows the detail.
		if (item.getLabel() != null && !item.getLabel().trim().equals("")) {
			primaryView.setText(item.getDetail());
			secondaryView.setText(item.getLabel());
		} else {
			primaryView.setText("");
			secondaryView.setText(item.getDetail());
		}

		return convertView;
	}
}
