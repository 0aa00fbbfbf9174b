/*
 * Forwards OK button clicks to the dialog's okBtn_actionPerformed, which records success and hides
 * the dialog.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestoreXmlDialog_okBtn_actionAdapter
    implements ActionListener
{
  RestoreXmlDialog adaptee;

  RestoreXmlDialog_okBtn_actionAdapter(RestoreXmlDialog adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.okBtn_actionPerformed(e);
  }
}
