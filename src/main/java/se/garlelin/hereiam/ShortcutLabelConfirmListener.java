/*
 * Reads the label and the confirm checkbox from the dialog's view and asks
 * QuickSendActivity.createShortcut to make the shortcut with them.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class ShortcutLabelConfirmListener implements DialogInterface.OnClickListener {
	final private View view;
    final QuickSendActivity activity;

	ShortcutLabelConfirmListener(QuickSendActivity quickSendActivity, View dialogView) {
		activity = quickSendActivity;
		view = dialogView;
	}

	public final void onClick(DialogInterface dialog, int which) {
		EditText label = (EditText) view.findViewById(R.id.etLabel);
		String text = label.getText().toString();

		// A blank or whitespace-only label is replaced with the shortcut_text string before it is
		// passed on.
		if (text == null || text.trim().length() == 0) {
			text = activity.getText(R.string.shortcut_text).toString();
		}

		CheckBox confirm = (CheckBox) view
				.findViewById(R.id.cbConfirm);

		QuickSendActivity.createShortcut(activity, confirm.isChecked(), text);
	}
}
