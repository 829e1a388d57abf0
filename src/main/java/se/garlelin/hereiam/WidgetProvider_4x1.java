/*
 * Inherits all behavior from WidgetProvider; as its own component, its widgets update separately.
 */
package se.garlelin.hereiam;

public class WidgetProvider_4x1 extends WidgetProvider {
}
