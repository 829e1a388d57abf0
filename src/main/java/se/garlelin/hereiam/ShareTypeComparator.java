/*
 * Orders ContactItem objects by compareName; any other object type throws ClassCastException.
 */
package se.garlelin.hereiam;

import java.util.Comparator;

public final class ShareTypeComparator implements Comparator {

  @Override
public final int compare(Object a, Object b) {
    return ((ContactItem) a).compareName((ContactItem) b);
  }
}
