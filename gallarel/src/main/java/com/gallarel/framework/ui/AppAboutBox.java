/*
 * Builds the about dialog: an optional splash picture on top, the formatted program name and
 * version over a two-column support table in the middle, and an OK button that hides the dialog at
 * the bottom, then sizes and centres the window.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

/**
 * The about box: the splash picture over the program's name and version, and a table of the
 * facts a support request asks for.
 */
public class AppAboutBox extends AboutBox
{
	protected void jbInit() throws Exception
	{
		setResizable(false);
		try {
			// A failure to load the splash image is only logged, and the dialog is still built;
			// with no image the picture label stays empty.
			image = Utility.injectImage("splash");
		} catch (Exception e) {
			ErrorHandler.logError(e);
		}
		JLabel picture = new JLabel();
		if (image != null)
			picture.setIcon(new ImageIcon(image));

		ybvTxt = new JLabel();
		ybvTxt.setForeground(textColor);
		setVersion(Utility.formatResAll("MainWindowName", "AppName", "BuilderVersion"));
		Runtime runtime = Runtime.getRuntime();
		// Memory figures are bytes shifted right by 20, giving whole megabytes: 268435456 >> 20 =
		// 256. The first is the heap now in use by the runtime, the second its limit.
		SupportTable support = new SupportTable(new DefaultTableModel(new Object[][] {
			{"Version", Res.get("BuilderVersion")},
			{"Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"},
			{"System", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")},
			{"Memory", (runtime.totalMemory() >> 20) + " MB of " + (runtime.maxMemory() >> 20) + " MB"}},
			new Object[] {"", ""}));
		// With no header, the empty column names are never shown.
		support.setTableHeader(null);
		support.setForeground(textColor);
		support.setShowGrid(false);
		// The table cannot take keyboard focus.
		support.setFocusable(false);

		dataPanel = new JPanel(new BorderLayout(0, 8));
		dataPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dataPanel.add(ybvTxt, BorderLayout.NORTH);
		dataPanel.add(support, BorderLayout.CENTER);

		JButton okButton = new JButton(Res.get("OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		// Pressing Enter in the dialog triggers OK, which hides it.
		getRootPane().setDefaultButton(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(picture, BorderLayout.NORTH);
		getContentPane().add(dataPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack() sizes the dialog to its contents before center() is called.
		pack();
		center();
	}
}
