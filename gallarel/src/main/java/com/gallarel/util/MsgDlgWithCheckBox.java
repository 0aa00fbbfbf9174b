/*
 * A modal message dialog with a "don't show again" checkbox, whose choice is stored in Prefs under
 * a key the caller gives. Each constructor first reads that key. If the value is absent or
 * "false", it builds the layout, shows the dialog and blocks until a button hides it. Otherwise it
 * sets ok to true without showing anything. Callers read ok, extraBtnClicked or getChecked after
 * construction returns.
 */
package com.gallarel.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.swingx.JXLabel;

public class MsgDlgWithCheckBox extends JDialog {
	private JLabel label = new JLabel();

	private JCheckBox checkBox = new JCheckBox();

	private JButton extraButton;

	/**
	 * Set only by the extra button's listener, which hides the dialog without setting ok.
	 */
	public boolean extraBtnClicked = false;

	/**
	 * True after OK, or when a stored preference suppressed the dialog; it stays false after
	 * Cancel, the extra button or closing the window.
	 */
	public boolean ok = false;

	private boolean showIcon = true;

	/**
	 * Read once in the constructor; the OK and extra-button listeners write "true" to it when the
	 * box is ticked.
	 */
	private String key;

	public MsgDlgWithCheckBox(Frame parent, String message, String key) {
		super(parent);
		this.key = key;
		String s = Prefs.getInstance().getProperty(key);
		// Any stored value other than exactly "false" suppresses the dialog. For example, "true"
		// or "yes" skips it and sets ok.
		if (s == null || s.equals(Boolean.FALSE.toString())) {
			try {
				jbInit();
				label.setText(message);
				pack();
			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
			this.setLocationRelativeTo(parent);
			setVisible(true);
		} else
			ok = true;
	}

	public MsgDlgWithCheckBox(Dialog parent, String message, String key) {
		super(parent);
		this.key = key;
		String s = Prefs.getInstance().getProperty(key);
		if (s == null || s.equals(Boolean.FALSE.toString())) {
			try {
				jbInit();
				label.setText(message);
				pack();
			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
			this.setLocationRelativeTo(parent);
			setVisible(true);
		} else
			ok = true;
	}

	/**
	 * Constructor with extra button
	 */
	public MsgDlgWithCheckBox(Frame parent, String message, String aKey, String extraBtn) {
		super(parent);
		this.key = aKey;
		String s = Prefs.getInstance().getProperty(key);
		if (s == null || s.equals(Boolean.FALSE.toString())) {
			// The button must exist before jbInit, which checks extraButton for null when sizing
			// and placing buttons. With extraBtn null this behaves like the three-argument
			// constructor.
			if (extraBtn != null) {
				extraButton = new JButton(extraBtn);
				extraButton.setFocusable(false);
				extraButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (checkBox.isSelected())
							Prefs.getInstance().setProperty(key, Boolean.TRUE.toString());
						extraBtnClicked = true;
						setVisible(false);
					}
				});
			}
			try {
				jbInit();
				label.setText(message);
				pack();
			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
			this.setLocationRelativeTo(parent);
			setVisible(true);
		} else
			ok = true;
	}

	public MsgDlgWithCheckBox(Dialog parent, String message, String title, String key, boolean pShowIcon,
			int maxLineSpan) {
		super(parent);
		initWrappingMsg(parent, message, title, key, pShowIcon, maxLineSpan);
	}

	public MsgDlgWithCheckBox(Frame parent, String message, String title, String key, boolean pShowIcon,
			int maxLineSpan) {
		super(parent);
		initWrappingMsg(parent, message, title, key, pShowIcon, maxLineSpan);
	}

	private void initWrappingMsg(Window parent, String message, String title, String key, boolean pShowIcon,
			int maxLineSpan) {
		this.key = key;
		this.showIcon = pShowIcon;
		if (title != null)
			setTitle(title);
		String s = Prefs.getInstance().getProperty(key);
		if (s == null || s.equals(Boolean.FALSE.toString())) {
			try {
				// The wrapped label replaces the field before jbInit, so the layout adds this
				// label; its text comes from the wrapping call, not from setText.
				JXLabel msg = Utility.getWrappedLabel(message, maxLineSpan);
				this.label = msg;
				jbInit();
				pack();
			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
			this.setLocationRelativeTo(parent);
			setVisible(true);
		} else
			ok = true;
	}

	private void jbInit() throws Exception {
		JButton okButton = new JButton();
		JButton noButton = new JButton();
		// Modality is what makes the later setVisible(true) block until a listener hides the
		// dialog.
		setModal(true);
		setResizable(false);
		// Pressing Enter fires OK, which also stores the checkbox choice.
		getRootPane().setDefaultButton(okButton);

		JLabel icon = new JLabel(new ImageIcon(getClass().getResource("/images/messageicon.png")));
		checkBox.setText(Res.get("MsgDontShow"));
		checkBox.setFont(checkBox.getFont().deriveFont(10f));
		checkBox.setFocusable(false);

		okButton.setText(Res.get("OK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				if (checkBox.isSelected())
					Prefs.getInstance().setProperty(key, Boolean.TRUE.toString());
				setVisible(false);
			}
		});

		noButton.setText(Res.get("Cancel"));
		noButton.setFocusable(false);
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		// When an extra button exists, a second call sizes all three buttons together.
		Utility.equalSizes(new JButton[] { okButton, noButton });
		if (extraButton != null)
			Utility.equalSizes(new JButton[] { okButton, noButton, extraButton });

		new SetDialogDefault(this);

		this.getContentPane().setLayout(new GridBagLayout());
		// The grid puts the icon in column 0 and the label across columns 1 to 4 on row 0. Row 1
		// holds the checkbox in columns 0 and 1, then the extra button, Cancel and OK in columns
		// 2, 3 and 4.
		if (showIcon)
			this.getContentPane().add(icon, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(15, 15, 10, 10), 0, 0));
		this.getContentPane().add(label, new GridBagConstraints(1, 0, 4, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 20, 20));
		this.getContentPane().add(checkBox, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 10, 0));
		if (extraButton != null)
			this.getContentPane().add(extraButton, new GridBagConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
		this.getContentPane().add(noButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 16, 10, 0), 0, 0));
		this.getContentPane().add(okButton, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 8, 10, 10), 0, 0));
	}

	/**
	 * This reports the box as it was left even after Cancel, which does not store it; when the
	 * dialog was suppressed it is never ticked and returns false.
	 */
	public boolean getChecked() {
		return checkBox.isSelected();
	}
}
