/*
 * Forwards each action event it receives, unchanged, to the dialog's okButton_actionPerformed
 * method, so the dialog holds the handling logic.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewHResImageDlgOkListener implements ActionListener
{
	/** The dialog. */
	private ViewHResImageDlg dialog;

	ViewHResImageDlgOkListener(ViewHResImageDlg dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		dialog.okButton_actionPerformed(ae);
	}
}
