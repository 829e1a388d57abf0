/*
 * Holds one contact's name and icon, plus a subtitle and description that are set after
 * construction; compareName orders items by name.
 */
package se.garlelin.hereiam;

import android.graphics.drawable.Drawable;

public final class ContactItem {

	private String description;
	private Drawable icon;
	private String name;
	private String subtitle;

	public ContactItem(String cName, Drawable cIcon) {
		name = cName;
		icon = cIcon;
	}

	// Items without a name sort after named ones.
	public final int compareName(ContactItem contactItem) {
		String myName = name;
		String otherName = contactItem.name;
		if (myName == null)
			return 1;
		if (otherName == null)
			return -1;

		// Names compare with String.compareTo, so the order is by UTF-16 code units and
		// case-sensitive: uppercase "Z" sorts before lowercase "a".
		return myName.equals(otherName) ? 0 : myName.compareTo(otherName);
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setDescription(String d) {
		description = d;
	}
	
	public final Drawable getIcon() {
		return icon;
	}
	
	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public final String getSubtitle() {
		return subtitle;
	}
}
