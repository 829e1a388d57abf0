/*
 * Reveals an EditText found by id for a fixed time: onPreExecute runs on the UI thread and removes
 * the masking, doInBackground waits off it, and onPostExecute masks the field again on the UI
 * thread.
 */
package se.garlelin.hereiam;

import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

// Shows the field's text in clear for five seconds, then masks it again.
final class PasswordRevealTask extends AsyncTask {
	EditText editText;
	final SendByRequestActivity activity;

	public PasswordRevealTask(SendByRequestActivity sendByRequestActivity,
			int resourceId) {
		activity = sendByRequestActivity;
		editText = (EditText) sendByRequestActivity
				.findViewById(resourceId);
	}
	
	private static Void pauseBriefly() {
		try {
			// Waits 5000 ms; an interrupt only prints the stack trace and ends the wait early.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	protected final Object doInBackground(Object[] args) {
		return pauseBriefly();
	}

	protected final void onPostExecute(Object result) {
		// When the id matches no view, editText is null and both UI steps do nothing.
		if (editText != null)
			editText.setTransformationMethod(new PasswordTransformationMethod());
	}
	
	protected final void onPreExecute() {
		if (editText != null)
			editText.setTransformationMethod(null);
	}
}
