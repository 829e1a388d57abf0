/*
 * Adds the typed recipient when Enter is released in the attached field; key presses and any event
 * other than the Enter key-up do nothing.
 */
package se.garlelin.hereiam;

import android.view.KeyEvent;
import android.widget.TextView;

final class SendByRequestEnterKeyListener implements TextView.OnEditorActionListener {
	final SendByRequestActivity activity;

	SendByRequestEnterKeyListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_UP)
			SendByRequestActivity.addRecipientFromInput(activity);

		// True is returned in all cases, so the action counts as handled even when no recipient
		// was added.
		return true;
	}

}
