/*
 * Enlarges the dialog's shared rect by one zoom step and resizes the image panel to match, then
 * revalidates the scroll pane.
 */
package com.gallarel.dlog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewHResImageDlgZoomInListener implements ActionListener
{
	/** The dialog. */
	private ViewHResImageDlg dialog;

	ViewHResImageDlgZoomInListener(ViewHResImageDlg dialog)
	{
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		// Both sides must stay within the image's pixel size: with a 1000x700 image and a 100x100
		// step, 900x600 grows to 1000x700, then stops.
		if ((dialog.rect.width + dialog.zoom.width <=
			dialog.hiresImage.getWidth())
			&& (dialog.rect.height + dialog.zoom.height <=
			dialog.hiresImage.getHeight()))
		{
			dialog.rect.width += dialog.zoom.width;
			dialog.rect.height += dialog.zoom.height;
			dialog.imagePanel.repaint();
			dialog.imagePanel.setPreferredSize(dialog.rect.
				getSize());
			dialog.imagePanel.setSize(dialog.rect.getSize());
			dialog.scrollPane.validate();
		}
	}
}
