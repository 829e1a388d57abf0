package se.garlelin.hereiam;

import android.view.KeyEvent;
import android.widget.TextView;

final class ConfirmEnterKeyListener implements TextView.OnEditorActionListener
{
	final ConfirmActivity	activity;

	ConfirmEnterKeyListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
	{
		// Actions that arrive with a null event are consumed without adding. Only an Enter key-up
		// adds.
		if (event != null)
		{
			if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
				event.getAction() == KeyEvent.ACTION_UP)
			{
				ConfirmActivity.addRecipient(this.activity);
			}
		}

		// Returning true consumes every editor action, including ones that add nothing.
		return true;
	}
}
