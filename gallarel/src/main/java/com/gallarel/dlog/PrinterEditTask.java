package com.gallarel.dlog;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;
import java.io.IOException;

 final class PrinterEditTask extends SwingWorkerVariant
{
  private static final Object PROCESS_LOCK = new Object();

  private PrintWizardDialog dialog;

  PrinterEditTask(PrintWizardDialog paramPrintWizardDialog, Component paramComponent)
  {
    super(paramComponent);
    this.dialog = paramPrintWizardDialog;
  }

  // opens the Windows printer properties for the selected printer and waits for it to close
  @Override
  protected final void doNonUILogic()
  {
    String str = (String)this.dialog.printerCombo.getSelectedItem();

    try
    {
      Process localProcess;
      synchronized (PROCESS_LOCK)
      {
        // Ends any properties window still open, so only one process is tracked.
        if (this.dialog.printerProcess != null)
        {
          this.dialog.printerProcess.destroy();
        }
        localProcess = Runtime.getRuntime().exec("rundll32 printui.dll,PrintUIEntry /e /n\"" + str + "\"");
        this.dialog.printerProcess = localProcess;
      }
      try
      {
        // Blocks this worker thread, not the event thread. The reference is cleared only on a
        // normal exit and only if no later process replaced it; an interrupt leaves it set.
        localProcess.waitFor();

        synchronized (PROCESS_LOCK)
        {
          if (this.dialog.printerProcess == localProcess)
          {
            this.dialog.printerProcess = null;
          }
        }
      } catch (InterruptedException localInterruptedException) {
        ErrorHandler.logError(localInterruptedException);
      }
    }
    catch (IOException localIOException)
    {
      ErrorHandler.handleError(localIOException);
    }
  }

  /**
   * Nothing in the UI changes when the properties window closes.
   */
  @Override
  protected final void doUIUpdateLogic()
    throws RuntimeException
  {
  }
}
