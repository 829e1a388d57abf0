/*
 * Holds the recipient strings behind a list and builds one row view per entry. addNumber trims
 * input, turns ";" into ":", skips duplicates and refreshes. getView shows "name%%%address"
 * entries as a bold name over a small address, wires a remove button and strikes through entries
 * whose channel is off in shared preferences. A refresh goes to ListLinearLayout.populateRows when
 * a list view has been set, otherwise to BaseAdapter's registered observers.
 */
package se.garlelin.hereiam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactAdapter extends BaseAdapter
{
	List items = new ArrayList();
	Context context;
	private ListLinearLayout listView;
	/**
	 * When false, getView hides every row's remove button.
	 */
	private boolean removable = true;

	public ContactAdapter(final Context context)
	{
		this.context = context;
	}

	public final void clear()
	{
		// Does not call notifyDataSetChanged, so shown rows stay until a later refresh.
		this.items.clear();
	}

	final void setListView(final ListLinearLayout llView)
	{
		this.listView = llView;
	}

	final void setRemovable(final boolean removable)
	{
		this.removable = removable;
	}

	public final boolean addNumber(String number)
	{
		if (number == null || number.trim().equals(""))
		{
			return false;
		}
		else
		{
			// E.g. " 555;12 " is stored as "555:12", and the duplicate check compares this stored
			// form.
			number = number.trim().replace(";", ":");

			boolean exists = false;
			for (final Iterator it = this.items.iterator(); it.hasNext();)
			{
				if (number.equals((String)it.next()))
				{
					exists = true;
					break;
				}
			}

			if (!exists)
			{
				this.items.add(number);
			}

			// Refreshes even when the entry already existed; the return is true only when a new
			// entry was added.
			this.notifyDataSetChanged();
			return !exists;
		}
	}

	public final List<String> getItems()
	{
		// Returns the adapter's own list, so changes made through it do not trigger a refresh.
		return this.items;
	}

	@Override
	public final int getCount()
	{
		return this.items.size();
	}

	@Override
	public final Object getItem(final int position)
	{
		return this.items.get(position);
	}

	@Override
	public final long getItemId(final int position)
	{
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		String number = (String)this.items.get(position);

		View row = convertView;
		if (row == null)
		{
			final LayoutInflater inflater = (LayoutInflater)this.context
				.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(
				R.layout.number_row,
				null);
		}

		final TextView tvNumber = (TextView)row.findViewById(R.id.tvNumber);
		if (number != null && number.contains("%%%"))
		{
			String[] vals = number.split("%%%");

			// Only exactly two parts are shown; e.g. "Ann%%%" splits into just "Ann" and sets no
			// text on the row.
			if (vals != null && vals.length == 2)
			{
				tvNumber.setText(Html.fromHtml("<strong>"+vals[0]+"</strong><br /><small>"+vals[1]+"</small>"));
			}
		}
		else
		{
			tvNumber.setText(number);
		}

		final ImageButton removeButton = (ImageButton)row.findViewById(R.id.btnRemove);
		// A fresh listener on each bind replaces the one a reused row held, so it captures this
		// row's current position.
		removeButton.setOnClickListener(new ContactRemoveListener(this, position));
		if (!removable)
		{
			removeButton.setVisibility(View.GONE);
		}
		else
		{
			removeButton.setVisibility(View.VISIBLE);
		}

		final ImageButton info = (ImageButton) row.findViewById(R.id.btnInfo);

		// Entries containing "@" count as email, all others as SMS; the defaults are SMS off and
		// email on.
		if (context != null && number != null) 
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final boolean smsEnabled = prefs.getBoolean("enable_sms", false);
			final boolean emailEnabled = prefs.getBoolean("enable_email", true);

			if (number.contains("@") && !emailEnabled) 
			{
				tvNumber.setEnabled(false);
				tvNumber.setPaintFlags(tvNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(new AdapterEmailHintListener(this));
			} 
			else if (!number.contains("@") && !smsEnabled) 
			{
				tvNumber.setEnabled(false);
				tvNumber.setPaintFlags(tvNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(new AdapterSmsHintListener(this));
			} 
			else
			{
				// Clearing the strike-through and re-enabling is needed because a reused row may
				// still carry the disabled look.
				tvNumber.setPaintFlags(tvNumber.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				tvNumber.setEnabled(true);
				info.setVisibility(View.GONE);
			}
		}

		return row;
	}

	@Override
	public final void notifyDataSetChanged()
	{
		if (this.listView != null)
		{
			this.listView.populateRows();
		} else
		{
			super.notifyDataSetChanged();
		}
	}
}
