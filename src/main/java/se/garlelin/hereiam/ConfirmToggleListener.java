/*
 * Flips ConfirmActivity's editMode flag on each click and then passes the new value to
 * setEditMode, so two clicks restore the starting mode.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ConfirmToggleListener implements View.OnClickListener 
{
	final ConfirmActivity activity;

	ConfirmToggleListener(final ConfirmActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) 
	{
		this.activity.editMode = !this.activity.editMode;

		this.activity.setEditMode(this.activity.editMode);
	}
}
