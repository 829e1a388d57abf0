package se.garlelin.hereiam;

import android.view.KeyEvent;
import android.widget.TextView;

final class EnterKeyListener implements TextView.OnEditorActionListener {

  final ShortcutConfigureActivity activity;

  EnterKeyListener(ShortcutConfigureActivity shortcutconfigureactivity) {
    activity = shortcutconfigureactivity;
  }

  @Override
  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // A null event is skipped. Only an Enter key event whose action is ACTION_UP adds the recipient.
    if (event != null) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          ShortcutConfigureActivity.addRecipient(activity);
        }
      }
    }
    // The action is always reported as handled, even when nothing was added.
    return true;
  }
}
