/*
 * Refreshes the configuration screen's share fields whenever the attached check box changes,
 * whichever state it changes to.
 */
package se.garlelin.hereiam;

import android.widget.CompoundButton;

final class ShortcutCheckedListener implements CompoundButton.OnCheckedChangeListener {

  final ShortcutConfigureActivity activity;

  ShortcutCheckedListener(ShortcutConfigureActivity shortcutconfigureactivity) {
    activity = shortcutconfigureactivity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    activity.updateShareFields();
  }
}
