package se.garlelin.hereiam;

import android.content.Intent;
import android.os.Looper;

/**
 * Runs a widget's send on its own thread. The thread keeps a Looper, on which LocationFinder gets
 * its location updates and timeout, until the send no longer needs it.
 */
final class MessageRunnable implements Runnable {

	private final MessageService service;
	private final int appWidgetId;
	private final Intent intent;

	MessageRunnable(MessageService service, int appWidgetId, Intent intent) {
		this.service = service;
		this.appWidgetId = appWidgetId;
		this.intent = intent;
	}

	@Override
	public void run() {
		Looper.prepare();
		service.sendForWidget(appWidgetId, intent);
		Looper.loop();
	}

	/**
	 * Ends the loop of the calling MessageRunnable thread, also before it has started. The main
	 * thread's Looper is left alone.
	 */
	static void quitLooper() {
		Looper looper = Looper.myLooper();
		if (looper != null && looper != Looper.getMainLooper()) {
			looper.quit();
		}
	}
}
