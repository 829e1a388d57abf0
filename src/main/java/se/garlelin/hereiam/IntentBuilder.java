package se.garlelin.hereiam;

import android.content.Context;
import android.content.Intent;

/**
 * Builds service intents that carry over another intent's extras.
 */
final class IntentBuilder {

	private IntentBuilder() {
	}

	/**
	 * A new intent for cls with the given action and the extras of src. Data, type and
	 * categories are not copied, so intents built from different sources with the same action
	 * match for PendingIntent and AlarmManager.
	 */
	static Intent build(Intent src, Context ctx, String action, Class<?> cls) {
		Intent intent = new Intent(ctx, cls);
		intent.setAction(action);
		intent.putExtras(src);
		return intent;
	}
}
