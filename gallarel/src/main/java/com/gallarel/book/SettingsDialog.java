/*
 * Modal settings dialog for a runtime viewer: an interval spinner of 2 to 10 seconds and two
 * auto-play checkboxes in a fixed black layout. Callers load values with setViewerSettings, call
 * showDialog, and then read ok and the getters. ok becomes true only through the OK button, which
 * also hides the dialog. Durations enter and leave in milliseconds while the spinner holds whole
 * seconds.
 */
package com.gallarel.book;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * The settings dialog for a runtime viewer.
 */
public class SettingsDialog extends JDialog {
	private JButton okButton = new JButton();
	private JSpinner jsb;
	private JCheckBox autoPageNarrationCB = new JCheckBox();
	private JCheckBox autoMoviesCB = new JCheckBox();
	/**
	 * Reset by showDialog and set only by the OK button, so closing the dialog any other way
	 * leaves it false.
	 */
	public boolean ok = false;

	public SettingsDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			// Construction errors go to the error handler and the dialog is still created.
			ErrorHandler.handleError(ex);
		}
	}

	public SettingsDialog(Frame frame) {
		// Passes non-modal, but jbInit calls setModal(true) anyway.
		this(frame, "", false);
	}

	/**
	 * Returns the size set in jbInit, so pack keeps 482x276 instead of computing a size from the
	 * null layout.
	 */
	public Dimension getPreferredSize() {
		return getSize();
	}

	void jbInit() throws Exception {
		getContentPane().setBackground(Color.black);
		setForeground(Color.white);
		setModal(true);
		setResizable(false);
		setSize(new Dimension(482, 276));
		getContentPane().setLayout(null);
		new SetDialogDefault(this, okButton);
		JPanel frameContents = new JPanel();
		JLabel contentsTitle = new JLabel();
		Border gene = BorderFactory.createCompoundBorder(
				new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(165, 163, 151)),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		frameContents.setBackground(Color.black);
		frameContents.setBorder(gene);
		frameContents.setBounds(new Rectangle(20, 50, 437, 125));
		frameContents.setLayout(null);

		//"Preview Settings", title
		contentsTitle.setBackground(Color.black);
		contentsTitle.setFont(new Font("SansSerif", Font.BOLD, 16));
		contentsTitle.setForeground(Color.white);
		contentsTitle.setText(Res.get("PreviewSettingsTitle"));
		contentsTitle.setBounds(new Rectangle(20, 20, 165, 24));
		//"OK"
		okButton.setText(Res.get("OK"));
		okButton.setFocusable(false);
		okButton.setBounds(new Rectangle(389, 193, 80, 28));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		//"Select Interval"
		JLabel jLabel1 = new JLabel();
		jLabel1.setBackground(Color.white);
		jLabel1.setFont(new Font("Dialog", Font.BOLD, 14));
		jLabel1.setForeground(Color.white);
		jLabel1.setText(Res.get("SelectInterval"));
		jLabel1.setBounds(new Rectangle(54, 14, 150, 22));
		// Model values are in seconds, starting at 5, from 2 to 10 in steps of 1.
		jsb = new JSpinner(new SpinnerNumberModel(5, 2, 10, 1));
		jsb.setBounds(new Rectangle(225, 15, 49, 24));

		autoPageNarrationCB.setBackground(Color.black);
		autoPageNarrationCB.setFont(new Font("Dialog", Font.BOLD, 14));
		autoPageNarrationCB.setForeground(Color.white);
		autoPageNarrationCB.setText(Res.get("SettingsDialog.AutoPlayPageNarration"));
		autoPageNarrationCB.setBounds(new Rectangle(54, 52, 300, 22));
		autoPageNarrationCB.setSelected(true);
		autoPageNarrationCB.setFocusable(false);

		autoMoviesCB.setBackground(Color.black);
		autoMoviesCB.setFont(new Font("Dialog", Font.BOLD, 14));
		autoMoviesCB.setForeground(Color.white);
		autoMoviesCB.setText(Res.get("SettingsDialog.AutoPlayMovies"));
		autoMoviesCB.setBounds(new Rectangle(54, 84, 300, 22));
		autoMoviesCB.setSelected(true);
		autoMoviesCB.setFocusable(false);

		frameContents.add(jsb, null);
		frameContents.add(jLabel1, null);
		frameContents.add(autoPageNarrationCB, null);
		frameContents.add(autoMoviesCB, null);

		getContentPane().add(okButton, null);
		getContentPane().add(contentsTitle, null);
		getContentPane().add(frameContents, null);
	}

	/**
	 * Clears ok before showing; the dialog is modal, so this returns once the dialog is hidden.
	 */
	public void showDialog() {
		ok = false;
		super.setVisible(true);
	}

	public void setViewerSettings(int duration, boolean autoNarrate, boolean autoMovies) {
		// Milliseconds are truncated to whole seconds: 4500 shows as 4.
		jsb.setValue(new Integer(duration / 1000));
		autoPageNarrationCB.setSelected(autoNarrate);
		autoMoviesCB.setSelected(autoMovies);
	}

	/** releases the dialog's controls **/
	public void clean() {
		// Call only after the values have been read, since the getters and setViewerSettings use
		// these fields.
		autoPageNarrationCB = null;
		autoMoviesCB = null;
		jsb = null;
	}

	public boolean isAutoPageNaration() {
		return autoPageNarrationCB.isSelected();
	}

	public boolean isAutoMovies() {
		return autoMoviesCB.isSelected();
	}

	public int getDuration() {
		// Converts seconds back to milliseconds: 7 gives 7000.
		return ((Integer) jsb.getValue()).intValue() * 1000;
	}

	void okButton_actionPerformed(ActionEvent e) {
		// ok is set before hiding, and hiding returns control from the modal showDialog call.
		ok = true;
		setVisible(false);
	}
}
