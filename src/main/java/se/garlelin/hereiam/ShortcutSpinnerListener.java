/*
 * Refreshes the configuration screen's share fields each time the attached spinner reports a
 * selection, including the first one it makes once laid out; losing the selection does nothing.
 */
package se.garlelin.hereiam;

import android.view.View;
import android.widget.AdapterView;

final class ShortcutSpinnerListener implements AdapterView.OnItemSelectedListener {

	final ShortcutConfigureActivity activity;

	ShortcutSpinnerListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.updateShareFields();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterview) {
	}
}
