/*
 * Builds the contents of the modal picture dialog for the base class. The image fills the centre,
 * and a right-aligned button row sits below it with Cancel before OK. OK sets ok before disposing,
 * while Cancel disposes without touching it, so the caller can tell the two apart after the modal
 * show returns.
 */
package com.gallarel.dlog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a picture from the program's images or a file with an OK button, and a cancel button when it has
 * a title; ok tells which one closed it.
 */
public class AppShowPictureDlg extends ShowPictureDlg
{
	public AppShowPictureDlg(Frame owner, String imgName, String okTitle)
	{
		super(owner, imgName, okTitle);
	}

	public AppShowPictureDlg(Frame owner, String imgName, String okTitle, String cancelTitle)
	{
		super(owner, imgName, okTitle, cancelTitle);
	}

	protected void jbInit(String imgName, String okTitle, String cancelTitle) throws Exception
	{
		setModal(true);
		JButton okButton = new JButton(okTitle);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// A null cancelTitle leaves OK as the only button.
		if (cancelTitle != null) {
			JButton cancelButton = new JButton(cancelTitle);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttons.add(cancelButton);
		}
		buttons.add(okButton);
		getContentPane().setLayout(new BorderLayout());
		// getResource resolves imgName relative to this class's package unless it starts with a
		// slash. When nothing is found on the class path, ImageIcon reads the name as a file path
		// instead.
		URL url = getClass().getResource(imgName);
		getContentPane().add(new JLabel(url != null ? new ImageIcon(url) : new ImageIcon(imgName)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter anywhere in the dialog presses OK.
		getRootPane().setDefaultButton(okButton);
	}
}
