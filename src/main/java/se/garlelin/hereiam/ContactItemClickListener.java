/*
 * Picking any item in the attached list adds a recipient through the configuration screen; the
 * position, id and clicked view are ignored.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class ContactItemClickListener implements AdapterView.OnItemClickListener {

	final ShortcutConfigureActivity activity;

	ContactItemClickListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ShortcutConfigureActivity.addRecipient(activity);
	}
}
