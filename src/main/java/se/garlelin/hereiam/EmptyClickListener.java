/*
 * Dialog click listener whose click handler does nothing; it only keeps the activity it was given
 * in a field.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener 
{
	final HereIAmActivity activity;
	
	EmptyClickListener(final HereIAmActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
	
	}
	
}
