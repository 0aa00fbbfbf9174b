/*
 * Shrinks the dialog's shared rect by one zoom step and resizes the image panel to match, then
 * revalidates the scroll pane.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewHResImageDlgZoomOutListener implements ActionListener
{
	/** The dialog. */
	private ViewHResImageDlg dialog;

	ViewHResImageDlgZoomOutListener(ViewHResImageDlg dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// Shrinks while either smaller side would still fill the viewport: with an 800x600
		// viewport and a 100x100 step, 900x650 shrinks to 800x550, then stops.
		if ((dialog.rect.width - dialog.zoom.width >=
			dialog.scrollPane.getViewport().getWidth())
			|| (dialog.rect.height - dialog.zoom.height >=
			dialog.scrollPane.getViewport().getHeight()))
		{
			dialog.rect.width -= dialog.zoom.width;
			dialog.rect.height -= dialog.zoom.height;
			dialog.imagePanel.repaint();
			dialog.imagePanel.setPreferredSize(dialog.rect.
				getSize());
			dialog.imagePanel.setSize(dialog.rect.getSize());
			dialog.scrollPane.validate();
		}
	}
}
