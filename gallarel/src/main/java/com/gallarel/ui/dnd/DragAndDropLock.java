package com.gallarel.ui.dnd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps track of whether a drag and drop session is locked and which one has
 * been started.
 */
public class DragAndDropLock {

  /**
   * Shared by every caller; true marks a drag and drop session as locked until setLocked(false) is
   * called.
   */
  private static AtomicBoolean locked = new AtomicBoolean(false);
  /**
   * Holds the object last passed to setDragAndDropStarted and stays null until one is set.
   */
  private static AtomicReference startedDnD = new AtomicReference();

  /**
   * 
   * @return true - if drag and drop is already "lock" otherwise false (drag and drop is not "lock")
   */
  public static boolean isLocked() {
     
    return locked.get();
  }

  public static void setLocked(boolean isLocked) {
    
    locked.set(isLocked);
  }

  public static boolean isDragAndDropStarted(Object dragStart) {
    
    boolean started; 
    // While nothing has been recorded this returns false for any argument. Otherwise it compares
    // with equals on the recorded object.
    started = (DragAndDropLock.startedDnD.get() != null && DragAndDropLock.startedDnD.get().equals(dragStart));
    return started;
  }

  public static void setDragAndDropStarted(Object obj) {
    
    DragAndDropLock.startedDnD.set(obj);
  }
}
