package se.garlelin.hereiam;

/**
 * Starts the location cache service when run.
 */
final class RefreshRunnable implements Runnable {
	RefreshRunnable(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	final QuickSendActivity activity;

	@Override
	public final void run() {
		QuickSendActivity.startLocationCacheService(activity);
	}
	
}
