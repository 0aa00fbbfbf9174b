/*
 * Forwards each action event, unchanged, to the dialog's resetButton_actionPerformed method; the
 * listener keeps no state beyond the dialog reference.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewHResImageDlgResetListener implements ActionListener
{
	/** The dialog. */
	private ViewHResImageDlg dialog;

	ViewHResImageDlgResetListener(ViewHResImageDlg dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		dialog.resetButton_actionPerformed(ae);
	}
}
