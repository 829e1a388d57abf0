/*
 * Switches the icon of a button according to whether the watched text field holds text: a
 * friends-list icon when it is empty and an add icon otherwise. Only afterTextChanged acts.
 */
package se.garlelin.hereiam;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;

final class PhoneNumberTextWatcher implements TextWatcher {

  final ShortcutConfigureActivity activity;
  private final ImageButton button;

  PhoneNumberTextWatcher(ShortcutConfigureActivity shortcutconfigureactivity, ImageButton button) {
    activity = shortcutconfigureactivity;
    this.button = button;
  }

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public final void afterTextChanged(Editable s) {
    if (s != null) {
      // Trimming means whitespace-only input such as "   " counts as empty and shows the list
      // icon.
      if (s.toString().trim().length() == 0) {
        button.setImageResource(R.drawable.ic_menu_friendslist);
      } else {
        button.setImageResource(R.drawable.ic_input_add);
      }
    }
  }
}
