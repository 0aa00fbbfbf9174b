package com.gallarel.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Sets a dialog's keyboard defaults: Enter presses the default button, and Escape closes the
 * dialog. The work is done in the constructor; the object itself is not kept.
 */
public class SetDialogDefault
{
	private static final String CLOSE_KEY = "SetDialogDefault.close";

	/**
	 * Escape only: the dialog has no default button.
	 */
	public SetDialogDefault(JDialog dlg)
	{
		this(dlg, null);
	}

	/**
	 * Escape closes the dialog as its window close box does, so each dialog's own
	 * default close operation and window listeners decide what closing means there.
	 */
	public SetDialogDefault(final JDialog dlg, JButton defaultButton)
	{
		JRootPane rootPane = dlg.getRootPane();
		if (defaultButton != null)
			rootPane.setDefaultButton(defaultButton);

		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_KEY);
		rootPane.getActionMap().put(CLOSE_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
