/*
 * Swaps the icon of an ImageButton as the watched text changes: a friends-list icon while the text
 * is blank, an add icon otherwise. Only afterTextChanged acts; the other two callbacks are empty.
 */
package se.garlelin.hereiam;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;

final class PhoneFieldWatcher implements TextWatcher
{
	final WidgetConfigureActivity	activity;
	private final ImageButton		button;

	PhoneFieldWatcher(
		final WidgetConfigureActivity activity,
		final ImageButton button)
	{
		this.activity = activity;
		this.button = button;
	}

	@Override
	public final void afterTextChanged(final Editable s)
	{
		if (s != null)
		{
			// Whitespace-only text counts as blank, e.g. "  " trims to length 0 and shows the
			// friends-list icon.
			if (s.toString().trim().length() == 0)
			{
				this.button.setImageResource(
					R.drawable.ic_menu_friendslist);
			} else
			{
				this.button.setImageResource(
					R.drawable.ic_input_add);
			}
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}
}
