/*
 * Arranges rows in a vertical LinearLayout instead of a ListView: it asks a ContactAdapter for one
 * new view per item and shades alternate rows. setAdapter links the two both ways by handing this
 * layout back to the adapter. populateRows rebuilds every child from scratch and does nothing
 * until an adapter is set.
 */
package se.garlelin.hereiam;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ListLinearLayout extends LinearLayout {

	private ContactAdapter adapter;
	private Context context;

	public ListLinearLayout(Context context) {
		super(context);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public ListLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
	}

	@TargetApi(11)
	public ListLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
	}
    
    final void populateRows() {
    	if (adapter != null) {
    		// Every call discards all existing rows, so no views are recycled and the child count
    		// always equals adapter.getCount().
    		this.removeAllViews();
    		
    		int size = adapter.getCount();
    		View view;
    		
    		for (int i = 0; i < size; i++) {
	    		// Passing null as the convertView makes the adapter build a new view for each row.
	    		view = adapter.getView(i, null, this);
    			
    	        // Index 0 gets row_odd, so the first row counts as odd and the second as even.
    	        if ((i % 2) == 0) {
    	        	view.setBackgroundColor(context.getResources().getColor(R.color.row_odd));
    	        } else {
    	        	view.setBackgroundColor(context.getResources().getColor(R.color.row_even));
    	        }
	    		
	    		this.addView(view);
    		}
    	}
    }
    
	final void setAdapter(ContactAdapter adapter) {
		this.adapter = adapter;
		adapter.setListView(this);
	}
}
