package se.garlelin.hereiam;

import android.view.View;

final class ShortcutSendClickListener implements android.view.View.OnClickListener {

  final ShortcutConfigureActivity activity;

  ShortcutSendClickListener(ShortcutConfigureActivity shortcutconfigureactivity) {
    activity = shortcutconfigureactivity;
  }

  @Override
  public final void onClick(View view) {
    // The click only calls addRecipient; the view argument is unused.
    ShortcutConfigureActivity.addRecipient(activity);
  }
}
