package se.garlelin.hereiam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Loads contacts off the UI thread and reports "start" and "done" to the handler.
 */
final class ContactLoaderThread2 extends Thread
{
	final WidgetConfigureActivity	activity;
	Handler							handler;

	public ContactLoaderThread2(
		final WidgetConfigureActivity widgetConfigureActivity,
		final Handler h)
	{
		this.activity = widgetConfigureActivity;
		this.handler = h;
	}

	@Override
	public final void run()
	{
		try
		{
			// Reset before loading so that an earlier failure does not carry over.
			this.activity.contactsFailed = false;
			final Message mes = this.handler
				.obtainMessage();
			final Bundle b = new Bundle();
			b.putString(
				"message",
				"start");
			mes.setData(b);
			this.handler.sendMessage(mes);
			this.activity.autoCompleteAdapter.replaceItems(this.activity.loadContacts());
		} catch (final Exception e)
		{
			Log.e(
				"HereIAm",
				"Failed to load contacts",
				e);
			this.activity.contactsFailed = true;
			// On failure the store receives an empty list.
			this.activity.autoCompleteAdapter.replaceItems(
				new ArrayList());
		} finally
		{
			// "done" is sent in finally, so loading ends on success and on failure alike.
			final Message mes = this.handler
				.obtainMessage();
			final Bundle b = new Bundle();
			b.putString(
				"message",
				"done");
			mes.setData(b);
			this.handler.sendMessage(mes);
		}
	}
}
