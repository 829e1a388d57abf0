/*
 * Runnable that scrolls the given ScrollView to its bottom when it runs.
 */
package se.garlelin.hereiam;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {

	final QuickSendActivity activity;
	private final ScrollView scrollView;
	
	ScrollToBottomRunnable(QuickSendActivity activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		// fullScroll with FOCUS_DOWN jumps to the end of the content.
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
	
}
