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
		// Grows only while both sides stay within the image's own size, so zoom never exceeds
		// native resolution.
		if ((dialog.viewRect.width + dialog.zoomStep.width <=
			dialog.image.getWidth())
			&& (dialog.viewRect.height + dialog.zoomStep.height <=
			dialog.image.getHeight()))
		{
			dialog.viewRect.width += dialog.zoomStep.width;
			dialog.viewRect.height += dialog.zoomStep.height;
			dialog.imagePanel.repaint();
			// The preferred size drives the scroll pane's scrollbars.
			dialog.imagePanel.setPreferredSize(dialog.viewRect.
				getSize());
			dialog.imagePanel.setSize(dialog.viewRect.getSize());
			dialog.scrollPane.validate();
		}
	}
}
