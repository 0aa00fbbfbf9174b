/*
 * Shows a modal message dialog while a RunProcess runs on a separate thread. doProcessWithDialog
 * starts the worker, then blocks the calling thread in setVisible(true). run calls runThisProcess,
 * pauses briefly, and then queues a hide on the event thread, which ends the modal show and lets
 * doProcessWithDialog return. The user cannot close the dialog, so it stays up until the process
 * ends, whether normally or by an exception.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.util.RunProcess;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class RunProcessWithWaitDialog
    extends JDialog
    implements Runnable
{
  RunProcess runProcess;
  private JLabel messageLbl;

  public RunProcessWithWaitDialog(RunProcess runProcess, String dlgMessage,
                                  String dlgTitle)
  {
    // Parents the dialog on Builder.mainDialog's frame. The other constructor takes the frame
    // explicitly.
    super(Builder.mainDialog.getFrame());
    this.runProcess = runProcess;
    try {
      this.jbInit(dlgMessage, dlgTitle);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public RunProcessWithWaitDialog(RunProcess runProcess, Frame frame,
                                  String dlgMessage,
                                  String dlgTitle)
  {
    super(frame);
    this.runProcess = runProcess;
    try {
      this.jbInit(dlgMessage, dlgTitle);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit(String dlgMessage, String dlgTitle)
      throws Exception
  {
    this.setTitle(dlgTitle);
    this.setSize(400, 80);
    this.setResizable(false);
    this.setModal(true);
    // The window's close button is ignored, so only the worker's queued hide can end the modal
    // wait.
    this.setDefaultCloseOperation(this.DO_NOTHING_ON_CLOSE);
    messageLbl = new JLabel();
    messageLbl.setBounds(new Rectangle(10, 10, 380, 40));
    messageLbl.setText(dlgMessage);
    // Blank second line, not kept in a field, so it cannot be changed later.
    JLabel messageLbl2 = new JLabel();
    messageLbl2.setBounds(new Rectangle(10, 55, 380, 20));
    messageLbl2.setText("");
    getContentPane().setLayout(null);
    this.getContentPane().add(messageLbl);
    this.getContentPane().add(messageLbl2);
  }

  /**
   * A null argument leaves that part unchanged.
   */
  public void setMessage(String dlgMessage, String dlgTitle)
  {
    if (dlgTitle != null)
      this.setTitle(dlgTitle);
    if (dlgMessage != null)
      messageLbl.setText(dlgMessage);
  }

  // Runs the process on a worker thread while the modal dialog is shown.
  public void doProcessWithDialog()
  {
    // Centers the dialog over its parent before it is shown.
    this.setLocationRelativeTo(this.getParent());
    Thread t = new Thread(this);
    t.start();
    this.setVisible(true); // don't exit, until the thread finishes.
  }

  // Runs on the worker thread started by doProcessWithDialog.
  public void run()
  {
    // Wait cursor over the dialog while the process runs.
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      runProcess.runThisProcess();
      try {
        // Pauses 100 ms after the process finishes. An interruption during the pause is ignored.
        Thread.sleep(100);
      }
      catch (Exception e) {}
    }
    finally {
      // The finally block restores the cursor and queues the hide even if runThisProcess throws.
      // The exception still propagates out of run on the worker thread.
      this.setCursor(Cursor.getDefaultCursor());
      // Hiding is queued on the event thread, so it runs only after the modal show has begun.
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          RunProcessWithWaitDialog.this.setVisible(false);
        }
      });
    }
  }
}
