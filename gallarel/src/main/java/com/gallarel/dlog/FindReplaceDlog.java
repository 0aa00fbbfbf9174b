/*
 * Provides an abstract modal find-and-replace dialog that walks the JDOM elements of a project
 * component and searches the text of each "content" element. Each button stores an action and
 * hides the dialog. processTextElements then acts on that stored action, and in find mode it
 * reopens the dialog at every match, blocking until the next button press. The action and canceled
 * fields carry the user's choice across those modal rounds and across the recursive calls for
 * child elements. Matching goes through myIndexOf, which treats the search text literally and
 * applies the case and whole-word checkboxes. Subclasses supply setHeader and may override init.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.Element;

public abstract class FindReplaceDlog extends JDialog implements ActionListener {
	/**
	 * Starts true, so closing the window or pressing cancel counts as cancellation. Any other
	 * button clears it.
	 */
	public boolean canceled = true;
	/**
	 * These three values are the return codes of processTextElements.
	 */
	public final int NOCHANGE = 0;
	public final int CHANGED = 1;
	public final int CANCELED = 2;
	
	private enum ACTION {
		none,
		findNext,
		replaceAll,
		replace,
		replaceAndFind
	}
	/**
	 * Persists across calls and recursion, so a replace-all chosen at one element carries on into
	 * every later element processed.
	 */
	private ACTION action = ACTION.none;

	private JTextArea textViewer = new JTextArea();
	private JButton replaceBtn = new JButton();
	private JButton replaceAllBtn = new JButton();
	private JButton replaceNfindBtn = new JButton();
	private JButton findNextBtn = new JButton();
	private JButton cancelBtn = new JButton();
	private JTextField findField = new JTextField();
	private JTextField replaceField = new JTextField();
	private JCheckBox caseSensitiveRB = new JCheckBox();
	private JCheckBox wholeWordRB = new JCheckBox();
	
	protected String headerText;

	public FindReplaceDlog(Frame parent) {
		super(parent, true);
		try {
			jbInit();
			pack();
			setLocationRelativeTo(parent);
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}
	}
	
	public abstract void setHeader(String title, String text, Icon icon);
	
	public void init() {
		
	}

	private void jbInit() throws Exception {
		this.setTitle(Res.get("AppName"));
		this.setResizable(false);
		// Runs inside the superclass constructor, before any subclass field initializers have run,
		// so an override must not depend on subclass fields.
		this.init();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeBox_windowEvent(e);
			}
		});

		// Main Panel (has everything else)
		JPanel superPanel = new JPanel(new GridBagLayout());
		JPanel mainPanel = new JPanel(new GridBagLayout());

		KeyAdapter keyAdapter = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				setButtonState();
			}
		};

		JLabel findLbl = new JLabel(Res.get("FindLbl"));
		findField.addKeyListener(keyAdapter);
		JLabel replaceLbl = new JLabel(Res.get("ReplaceLbl"));
		replaceField.addKeyListener(keyAdapter);
		
		caseSensitiveRB.setText(Res.get("CaseSensitiveLbl"));
		wholeWordRB.setText(Res.get("MatchWholeWord"));

		textViewer.setEditable(false);
		textViewer.setLineWrap(true);
		textViewer.setWrapStyleWord(true);

		replaceBtn.setText(Res.get("Replace"));
		replaceBtn.addActionListener(this);
		replaceBtn.setEnabled(false);

		replaceAllBtn.setText(Res.get("ReplaceAll"));
		replaceAllBtn.addActionListener(this);
		replaceAllBtn.setEnabled(false);

		replaceNfindBtn.setText(Res.get("ReplaceAndFind"));
		replaceNfindBtn.addActionListener(this);
		replaceNfindBtn.setEnabled(false);

		findNextBtn.setText(Res.get("Find"));
		findNextBtn.addActionListener(this);
		findNextBtn.setEnabled(false);

		cancelBtn.setText(Res.get("Cancel"));
		cancelBtn.addActionListener(this);

		JPanel buttonPanel = new JPanel(new GridLayout(5, 1));
		buttonPanel.add(replaceBtn);
		buttonPanel.add(replaceAllBtn);
		buttonPanel.add(replaceNfindBtn);
		buttonPanel.add(findNextBtn);
		buttonPanel.add(cancelBtn);

		mainPanel.add(findLbl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
		mainPanel.add(findField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 10, 0, 10), 280, 0));
		mainPanel.add(replaceLbl, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
		mainPanel.add(replaceField, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 10, 0, 10), 280, 0));
		mainPanel.add(caseSensitiveRB, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(8, 10, 4, 10), 0, 0));
		mainPanel.add(wholeWordRB, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 10, 8, 10), 0, 0));

		// The match excerpt spans both columns beneath the fields and the buttons.
		superPanel.add(textViewer, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 5, 5), 0, 30));

		superPanel.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		superPanel.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 10), 0, 0));

		textViewer.setBorder(BorderFactory.createLoweredBevelBorder());
		this.getContentPane().add(superPanel, BorderLayout.CENTER);
		new SetDialogDefault(this, findNextBtn);
		// Making the buttons and checkboxes non-focusable keeps keyboard focus in the text fields
		// while typing.
		replaceBtn.setFocusable(false);
		replaceAllBtn.setFocusable(false);
		replaceNfindBtn.setFocusable(false);
		findNextBtn.setFocusable(false);
		cancelBtn.setFocusable(false);
		caseSensitiveRB.setFocusable(false);
		wholeWordRB.setFocusable(false);
	}

	/**
	 * Returns NOCHANGE, CHANGED or CANCELED for this element and its whole subtree. A child's
	 * non-NOCHANGE result overwrites this element's, and recursion stops once a result is
	 * CANCELED.
	 */
	public int processTextElements(ProjectComponent pComp, Element element) {
		int change = NOCHANGE;
		String text;

		if (element.getName().equals("content")) {
			String replaceWith;
			text = element.getText();
			String lookingFor = findField.getText();
			int lookLen = lookingFor.length();
			int start = myIndexOf(text, lookingFor, 0);

			// Each pass shows the current match and calls setVisible(true), which blocks because
			// the dialog is modal until a button handler stores an action and hides it. The loop
			// ends when no match is left or the action is no longer findNext.
			if (action == ACTION.findNext) {
				while (action == ACTION.findNext) {
					if (start == -1)
						break;
					// Builds an excerpt with up to 30 characters on each side of the match. For
					// example, with start 100, a match length of 5 and a text length of 120,
					// subStart is 30 and subEnd is 120, giving "..." plus text[70,120) and no
					// trailing dots. Searching from 30 then finds the match at 33, after the
					// three-character prefix.
					int subStart = Math.min(start, 30);
					int subEnd = Math.min(start + lookLen + 30, text.length());
					String sub = ((start - subStart > 0) ? "..." : "") + text.substring(start - subStart, subEnd)
							+ ((subEnd < text.length()) ? "..." : "");
					textViewer.setText(sub);
					subStart = myIndexOf(sub, lookingFor, subStart);
					textViewer.select(subStart, subStart + lookLen);
					textViewer.requestFocus();
					// Selects and scrolls to the page whose index among its parent's subcomponents
					// matches pComp.
					JList pageList = Builder.mainDialog.getPageTable().getJList();
					int n = pComp.getParent().getSubComponents().indexOf(pComp);
					if (n != pageList.getSelectedIndex()) {
						pageList.setSelectedIndex(n);
						Rectangle pRect = pageList.getCellBounds(n, n);
						pageList.scrollRectToVisible(pRect);
					}
					replaceBtn.setEnabled(true);
					replaceNfindBtn.setEnabled(true);
					findNextBtn.setText(Res.get("FindNext"));
					cancelBtn.setText(Res.get("Close"));
					setVisible(true);
					// Cancel sets action to none, which ends the loop.
					if (canceled) {
						change = CANCELED;
						action = ACTION.none;
					}
					replaceWith = replaceField.getText();
					if (action == ACTION.findNext) {
						start = myIndexOf(text, lookingFor, start + lookLen);
					} else if (action == ACTION.replaceAndFind) {
						// Replaces this match and continues after the inserted text, so the
						// replacement itself is never rematched. Resetting action keeps the loop
						// going.
						text = replaceText(text, start, lookingFor, replaceWith);
						element.setText(text);
						action = ACTION.findNext;
						start = myIndexOf(text, lookingFor, start + replaceWith.length());
						change = CHANGED;
					} else if (action == ACTION.replace) {
						// Replaces only this match and returns at once, skipping this element's
						// children. Resetting canceled makes the next showing count as a cancel
						// unless another button is pressed.
						element.setText(replaceText(text, start, lookingFor, replaceWith));
						canceled = true;
						return CHANGED;
					} else if (action == ACTION.replaceAll) {
						// Replaces from the current match to the end of this element. action stays
						// replaceAll, so the loop ends and later elements take the replaceAll
						// branch below.
						while (start != -1) {
							text = replaceText(text, start, lookingFor, replaceWith);
							start = myIndexOf(text, lookingFor, start + replaceWith.length());
						}
						element.setText(text);
						change = CHANGED;
					}
				}
			} else if (action == ACTION.replaceAll) {
				replaceWith = replaceField.getText();
				// For example, with text "aXa", find "a" and replace "bb", the text becomes "bbXa"
				// and the search resumes at 2, finds 3 and gives "bbXbb". The search from 5 then
				// returns -1.
				while (start != -1) {
					text = replaceText(text, start, lookingFor, replaceWith);
					start = myIndexOf(text, lookingFor, start + replaceWith.length());
				}
				element.setText(text);
				change = CHANGED;
			}
		}
		List<?> children = element.getChildren();
		Iterator<?> childIterator = children.iterator();
		while (childIterator.hasNext() && change != CANCELED) {
			Element elm = (Element) childIterator.next();
			int result = processTextElements(pComp, elm);
			if (result != NOCHANGE) {
				change = result;
			}
		}
		return change;
	}

	/**
	 * Re-runs the search from start with the current checkbox settings and replaces the first
	 * match at or after start. With no match the text is returned unchanged.
	 */
	private String replaceText(String text, int start, String oldStr, String newStr) {
		int startLoc = myIndexOf(text, oldStr, start);
		if (startLoc >= 0) {
			StringBuffer buffer = new StringBuffer(text);
			buffer.replace(startLoc, startLoc + oldStr.length(), newStr);
			return buffer.toString();
		} else {
			return text;
		}
	}

	/**
	 * Returns the start of the first match at or after fromIndex, or -1 if there is none.
	 * fromIndex must lie between 0 and mainStr.length(), or Matcher.find throws. Without
	 * UNICODE_CASE, case-insensitive matching covers only US-ASCII letters.
	 */
	public int myIndexOf(String mainStr, String str, int fromIndex) {
		int index = -1;
		int flags = 0;
		if (!caseSensitiveRB.isSelected()) {
			flags |= Pattern.CASE_INSENSITIVE;
		}
		// the search text is literal, not a regular expression
		str = Pattern.quote(str);
		if (wholeWordRB.isSelected()) {
			// The \b boundaries make a match count only when the text is not bordered by word
			// characters.
			str = "\\b" + str + "\\b";
		}
		Pattern pattern = Pattern.compile(str, flags);
		Matcher matcher = pattern.matcher(mainStr);
		if (matcher.find(fromIndex)) {
			index = matcher.start();
		}
		return index;
	}
	
	/**
	 * Find needs non-empty find text. Replace All also needs the replace text to differ from it.
	 * The other two replace buttons are enabled only once a match is shown.
	 */
	private void setButtonState() {
		boolean enableFind = false;
		boolean enableReplace = false;
		if (findField.getText().length() > 0)
			enableFind = true;
		if (!replaceField.getText().equals(findField.getText()))
			enableReplace = true;
		findNextBtn.setEnabled(enableFind);
		replaceAllBtn.setEnabled(enableFind && enableReplace);
	}

	/**
	 * Marks the dialog canceled before hiding, so a blocked processTextElements sees the cancel
	 * when setVisible returns.
	 */
	void closeBox_windowEvent(WindowEvent e) {
		canceled = true;
		this.setVisible(false);
		this.dispose();
	}

	void continueFind() {
		this.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == cancelBtn) {
			closeBox_windowEvent(null);
		} else {
			canceled = false;
			// Locking the find field keeps the search term fixed for the rest of the search.
			findField.setEditable(false);
			if (source == findNextBtn) {
				action = ACTION.findNext;
				continueFind();
			} else if (source == replaceBtn) {
				action = ACTION.replace;
				this.setVisible(false);
			} else if (source == replaceNfindBtn) {
				action = ACTION.replaceAndFind;
				continueFind();
			} else if (source == replaceAllBtn) {
				action = ACTION.replaceAll;
				continueFind();
			}
		}
	}
}
