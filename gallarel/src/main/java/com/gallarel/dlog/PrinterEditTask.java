package com.gallarel.dlog;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;
import java.io.IOException;

 final class PrinterEditTask extends SwingWorkerVariant
{
  private static final Object PROCESS_LOCK = new Object();

  private PrintWizardDialog dialog;

  PrinterEditTask(PrintWizardDialog dialog, Component parent)
  {
    super(parent);
    this.dialog = dialog;
  }

  // opens the Windows printer properties for the selected printer and waits for it to close
  @Override
  protected final void doNonUILogic()
  {
    String printerName = (String)this.dialog.printerCombo.getSelectedItem();

    try
    {
      Process process;
      synchronized (PROCESS_LOCK)
      {
        // Ends any properties window still open, so only one process is tracked.
        if (this.dialog.printerProcess != null)
        {
          this.dialog.printerProcess.destroy();
        }
        process = Runtime.getRuntime().exec("rundll32 printui.dll,PrintUIEntry /e /n\"" + printerName + "\"");
        this.dialog.printerProcess = process;
      }
      try
      {
        // Blocks this worker thread, not the event thread. The reference is cleared only on a
        // normal exit and only if no later process replaced it; an interrupt leaves it set.
        process.waitFor();

        synchronized (PROCESS_LOCK)
        {
          if (this.dialog.printerProcess == process)
          {
            this.dialog.printerProcess = null;
          }
        }
      } catch (InterruptedException e) {
        ErrorHandler.logError(e);
      }
    }
    catch (IOException e)
    {
      ErrorHandler.handleError(e);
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
