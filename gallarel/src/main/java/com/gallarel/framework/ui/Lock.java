package com.gallarel.framework.ui;

/**
 * Utility class to manage locks from the different threads. The lock is held
 * while the lock count is positive and the lock flag is set.
 */
public class Lock {
   private static boolean lock;
   private static int count;
   
   public static synchronized boolean testLock() {
     if (count <= 0 || !lock) {
       return false;
     } else {
       return true;
     }
   }
   
   public static synchronized void setLock() {
     count ++;
     lock =true;
   }
 
   /**
    * A single release clears the flag even after several setLock calls. The count never drops
    * below zero.
    */
   public static synchronized void releaseLock() {
     count--;
     if (count < 0) count = 0;
     lock = false;
   }
}
