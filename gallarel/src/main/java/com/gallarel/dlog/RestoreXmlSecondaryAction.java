/*
 * Forwards each action event to the restore dialog's OK-button handler, so the dialog itself
 * decides how to respond.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Bound to the dialog's confirm action.
 */
final class RestoreXmlSecondaryAction implements ActionListener
{
	/** The dialog. */
	private RestoreXmlDialog dialog;

	RestoreXmlSecondaryAction(RestoreXmlDialog dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// The listener does no checks of its own; all behaviour comes from the dialog's handler.
		dialog.okBtn_actionPerformed(ae);
	}
}
