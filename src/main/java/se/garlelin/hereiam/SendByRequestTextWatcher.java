/*
 * Keeps an image button's icon in step with the watched field: blank text shows the friends-list
 * icon, and anything else shows the add icon.
 */
package se.garlelin.hereiam;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;

final class SendByRequestTextWatcher implements TextWatcher {
	final SendByRequestActivity activity;
	private final ImageButton button;
	
	SendByRequestTextWatcher(
			SendByRequestActivity sendByRequestActivity,
			ImageButton imageButton) {
		activity = sendByRequestActivity;
		button = imageButton;
	}

	public final void afterTextChanged(Editable editable) {
		if (editable != null) {
			// The text is trimmed before the check, so a field holding only spaces or tabs counts
			// as blank.
			boolean isButtonIconContacts = editable.toString().trim()
					.length() == 0;
			button.setImageResource(isButtonIconContacts ? R.drawable.ic_menu_friendslist
						: R.drawable.ic_input_add);
		}
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

}
