/*
 * Adds the typed recipient in WidgetConfigureActivity when Enter is released in the editor; a null
 * event, a key press or any other key adds nothing.
 */
package se.garlelin.hereiam;

import android.view.KeyEvent;
import android.widget.TextView;

final class WidgetEnterKeyListener implements TextView.OnEditorActionListener
{
	final WidgetConfigureActivity	activity;

	WidgetEnterKeyListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
	{
		if (event != null)
		{
			if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
				event.getAction() == KeyEvent.ACTION_UP)
			{
				WidgetConfigureActivity.addRecipient(this.activity);
			}
		}

		// Every editor action is consumed, including ones that add nothing.
		return true;
	}
}
