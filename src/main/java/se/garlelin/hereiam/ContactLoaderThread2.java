/*
 * Loads contacts for WidgetConfigureActivity off the main thread and reports progress to a Handler
 * as Bundles keyed "message": "start" before loading and "done" from the finally block, so "done"
 * is sent on success and failure alike. On failure it logs, sets contactsFailed and empties the
 * autocomplete adapter.
 */
package se.garlelin.hereiam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

final class ContactLoaderThread2 extends Thread
{
	final WidgetConfigureActivity	activity;
	Handler							handler;

	public ContactLoaderThread2(
		final WidgetConfigureActivity widgetConfigureActivity,
		final Handler handler)
	{
		this.activity = widgetConfigureActivity;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		try
		{
			// Reset first so a flag left by an earlier failed run does not trigger the failure
			// toast.
			this.activity.contactsFailed = false;
			final Message msg = this.handler
				.obtainMessage();
			final Bundle bundle = new Bundle();
			bundle.putString(
				"message",
				"start");
			msg.setData(bundle);
			this.handler.sendMessage(msg);
			this.activity.autoCompleteAdapter.replaceItems(this.activity.loadContacts());
		} catch (final Exception e)
		{
			Log.e(
				"HereIAm",
				"Failed to load contacts",
				e);
			this.activity.contactsFailed = true;
			this.activity.autoCompleteAdapter.replaceItems(
				new ArrayList());
		} finally
		{
			final Message msg = this.handler
				.obtainMessage();
			final Bundle bundle = new Bundle();
			bundle.putString(
				"message",
				"done");
			msg.setData(bundle);
			this.handler.sendMessage(msg);
		}
	}
}
