/*
 * Forwards Cancel button clicks to the dialog's cancelBtn_actionPerformed, which clears the choice
 * and hides the dialog.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestoreXmlDialog_cancelBtn_actionAdapter
    implements ActionListener
{
  RestoreXmlDialog adaptee;

  RestoreXmlDialog_cancelBtn_actionAdapter(RestoreXmlDialog adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.cancelBtn_actionPerformed(e);
  }
}
