/*
 * Sorts FileImageTracker entries by handing the comparison to their own natural ordering.
 */
package com.gallarel.dlog.themes;

import com.gallarel.util.FileImageTracker;

import java.util.Comparator;

final class NameComparator implements Comparator {
   public final int compare(Object o1, Object o2) {
      return ((FileImageTracker) o1).compareTo((FileImageTracker) o2);
   }
}
