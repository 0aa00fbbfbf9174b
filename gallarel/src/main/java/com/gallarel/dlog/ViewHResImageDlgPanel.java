/*
 * Paints the dialog's hiresImage scaled into the dialog's rect, reading that shared state afresh
 * on every repaint.
 */
package com.gallarel.dlog;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/** Image Panel. */
final class ViewHResImageDlgPanel extends JPanel
{
	/** The dialog. */
	private ViewHResImageDlg dialog;

	ViewHResImageDlgPanel(ViewHResImageDlg dialog)
	{
		super();

		this.dialog = dialog;
	}

	@Override
	public final void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;

		// Clears the background first so that a smaller image leaves no stale pixels behind.
		super.paintComponent(g);
		g2d.drawImage(dialog.hiresImage, dialog.rect.x,
			dialog.rect.y, dialog.rect.width,
			dialog.rect.height, null);
	}
}
