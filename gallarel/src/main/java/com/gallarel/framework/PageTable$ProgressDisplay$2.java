package com.gallarel.framework;

final class PageTable$ProgressDisplay$2 implements Runnable
{
  private int value;
  
  private PageTable.UpdateSlidesWaitDlg holder;
  
  PageTable$ProgressDisplay$2(PageTable.UpdateSlidesWaitDlg display, int newValue)
  {
    holder = display;
    value = newValue;
  }
  
  /**
   * Applies the progress value captured when this task was created.
   */
  public final void run()
  {
    holder.progressBar.setValue(value);
  }
}
