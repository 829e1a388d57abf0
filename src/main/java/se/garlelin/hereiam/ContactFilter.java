/*
 * Filters the recipient field's contact suggestions. performFiltering matches the typed text,
 * ignoring case, against each original item's label and detail, and keeps only the first item for
 * any given detail. publishResults then swaps the adapter's shown items for that list and notifies
 * the adapter. convertResultToString sets the text that a chosen suggestion puts into the field.
 */
package se.garlelin.hereiam;

import android.widget.Filter;

import java.util.ArrayList;

final class ContactFilter extends Filter {

	ContactFilter(ContactSuggestionAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	final ContactSuggestionAdapter adapter;
	
	@Override
	public final CharSequence convertResultToString(Object resultValue) {
		// Example: detail " 555 123 " with label "Home" gives 555 123 "Home"; a blank or null
		// label gives just 555 123.
		String label = ((LabelPair) resultValue).getLabel();
		String detail = ((LabelPair) resultValue).getDetail();
		if (label == null || label.trim().length() == 0) {
			return detail.trim();
		} else {
			return new StringBuilder(detail.trim()).append(" \"").append(label.trim()).append("\"").toString();
		}
		
	}

	@Override
	protected final FilterResults performFiltering(
			CharSequence constraint) {
        if (constraint != null) {
            ArrayList filterList = new ArrayList();
            for (int i = 0; i < adapter.originalItems.size(); i++) {
               // The constraint is lower-cased and trimmed, so typing " an" matches label "Dan" or
               // any detail containing "an". A null detail skips that half of the test.
               if ((adapter.originalItems.get(i).getLabel().toLowerCase().contains(constraint.toString().toLowerCase().trim()))
                	|| (adapter.originalItems.get(i).getDetail() != null 
                	 && adapter.originalItems.get(i).getDetail().toLowerCase().contains(constraint.toString().toLowerCase().trim()))) {
            	   boolean duplicate = false;
            	   // This is a linear scan of the items kept so far: contacts sharing a detail,
            	   // ignoring case, appear once, and the first one met wins.
            	   for (LabelPair item : (ArrayList<LabelPair>) filterList) {
            		   if (item != null && item.getDetail() != null
            				   && item.getDetail().equalsIgnoreCase(adapter.originalItems.get(i).getDetail())) {
            			   //Duplicate.
            			   duplicate = true;
            			   break;
            		   }
            	   }
            	   if (!duplicate) {
            		   filterList.add(adapter.originalItems.get(i));
            	   }
               }
            }
            FilterResults results = new FilterResults();
            results.values = filterList;
            results.count = filterList.size();
            return results;
         } else {
            // A null constraint yields empty results with count 0, which publishResults ignores,
            // so the current list stays shown.
            return new FilterResults();
         }		
	}

	@Override
	protected final void publishResults(CharSequence constraint,
			FilterResults results) {
		ArrayList resultsList = (ArrayList) results.values;
        // When nothing matches, the previous suggestions remain on screen rather than being
        // cleared.
        if (results != null && results.count > 0) {
            // The clear and each add lock adapter.items, so other code holding that lock never
            // sees a half-rebuilt list.
            synchronized (adapter.items) {
            	adapter.clear();
            }
            for (LabelPair p : (ArrayList<LabelPair>) resultsList) {
            	synchronized (adapter.items) {
            		adapter.addItem(p);
            	}
            }
            adapter.notifyDataSetChanged();
         }
	}

}
