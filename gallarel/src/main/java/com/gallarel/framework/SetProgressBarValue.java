/*
 * Wraps one progress value and its wait dialog in a Runnable, so the bar update runs whenever it
 * is executed.
 */
package com.gallarel.framework;

final class SetProgressBarValue implements Runnable
{
  /**
   * Captured at construction and never changed, so a later run still applies this value.
   */
  private int value;
  
  private PageTable.UpdateSlidesWaitDlg holder;
  
  SetProgressBarValue(PageTable.UpdateSlidesWaitDlg display, int newValue)
  {
    holder = display;
    value = newValue;
  }
  
  public final void run()
  {
    holder.progressBar.setValue(value);
  }
}
