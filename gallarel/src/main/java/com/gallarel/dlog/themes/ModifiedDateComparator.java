/*
 * Orders FileImageTracker entries oldest first by each path's on-disk modification time.
 */
package com.gallarel.dlog.themes;

import com.gallarel.util.FileImageTracker;

import java.io.File;
import java.util.Comparator;

final class ModifiedDateComparator implements Comparator {
   public final int compare(Object o1, Object o2) {

      String t1 = ((FileImageTracker) o1).getPath();
      String t2 = ((FileImageTracker) o2).getPath();

      File f1 = new File(t1);
      File f2 = new File(t2);

      // lastModified returns 0 for a missing or unreadable file, so such entries sort first.
      return new Long(f1.lastModified()).compareTo(new Long(f2.lastModified()));
   }


}
