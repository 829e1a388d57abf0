/*
 * Dialog button listener whose click runs no code, so pressing the button only closes the dialog.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class QuickSendIgnoreClickListener implements DialogInterface.OnClickListener {
    final QuickSendActivity activity;

    QuickSendIgnoreClickListener(QuickSendActivity quickSendActivity) {
        activity = quickSendActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Do nothing but close the dialog
    }

}
