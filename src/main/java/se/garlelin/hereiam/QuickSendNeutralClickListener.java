package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Cancel button with no action. The dialog closes by itself after the click.
 */
final class QuickSendNeutralClickListener implements DialogInterface.OnClickListener {
    final QuickSendActivity activity;

    QuickSendNeutralClickListener(QuickSendActivity quickSendActivity) {
        activity = quickSendActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Do nothing, just close the dialog
    }

}
