// A plain stand-in for an old analytics SDK that is not served: the members the app calls, which
// record and send nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void setSampleRate(int sampleRate) {
	}

	public void setProductVersion(String product, String version) {
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String pageUrl) {
	}

	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
