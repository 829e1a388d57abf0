package se.garlelin.hereiam;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Launches the action for a widget shortcut and then closes. It always finishes, even for other
 * actions.
 */
public class ShortcutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.shortcut_view);

        Intent i = getIntent();
        // Check for the shortcut action
        if (i != null && "se.garlelin.hereiam.SHORTCUT".equals(i.getAction())) {
            // Falls back to INVALID_APPWIDGET_ID (0) when the extra is missing.
            int appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (WidgetConfigureActivity.getConfirm(this, appWidgetId)) {
                // Confirm request using a designated activity
                i.setAction("se.garlelin.hereiam.CONFIRM_MESSAGE" + appWidgetId);
                i.setClass(this, ConfirmActivity.class);
                startActivity(i);
            } else {
                // Start the send service
                long timer = WidgetConfigureActivity.getTimer(this, appWidgetId);
                // A positive timer sends through TimerService with the repeat settings. Otherwise
                // the message goes straight to MessageService.
                if (timer > 0) {
                    i.putExtra("timer", timer);
                    i.putExtra("numRepeats", WidgetConfigureActivity.getRepeatCount(this, appWidgetId));
                    i.putExtra("repeat", WidgetConfigureActivity.getRepeat(this, appWidgetId));
                    i.setClass(this, TimerService.class);
                } else {
                    i.setClass(this, MessageService.class);
                }
                i.setAction("se.garlelin.hereiam.SEND_MESSAGE" + appWidgetId);
                startService(i);
            }
        }
        finish();
    }
}
