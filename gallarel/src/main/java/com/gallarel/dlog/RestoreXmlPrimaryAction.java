/*
 * Forwards each action event to the restore dialog's cancel-button handler, so the dialog itself
 * decides how to respond.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Bound to the dialog's cancel action.
 */
final class RestoreXmlPrimaryAction implements ActionListener
{
	/** The dialog. */
	private RestoreXmlDialog dialog;

	RestoreXmlPrimaryAction(RestoreXmlDialog dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// The event is passed on unchanged, so the handler sees its original source.
		dialog.cancelBtn_actionPerformed(ae);
	}
}
