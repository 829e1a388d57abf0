package se.garlelin.hereiam;

import android.view.View;
import android.widget.Toast;

/**
 * Shows the SMS-disabled hint as a long toast on click, with the activity as context and the text
 * fetched as a CharSequence through getText.
 */
final class WidgetSmsHintListener implements View.OnClickListener
{
	final WidgetConfigureActivity	activity;

	WidgetSmsHintListener(final WidgetConfigureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		Toast.makeText(
			this.activity,
			this.activity
				.getText(R.string.sms_disabled_hint),
			Toast.LENGTH_LONG)
			.show();
	}
}
