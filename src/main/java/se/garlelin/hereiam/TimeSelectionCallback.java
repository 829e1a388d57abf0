/*
 * Receives the hours, minutes, repeat flag and stop count picked in the timer dialog; a stopAfter
 * of 0 means no limit.
 */
package se.garlelin.hereiam;

public interface TimeSelectionCallback {

	void onTimeSelected(int hours, int minutes, boolean enableRepeat, int stopAfter);

}
