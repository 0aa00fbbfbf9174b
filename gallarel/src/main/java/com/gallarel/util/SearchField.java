package com.gallarel.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field for the content searches. Enter fires the action listeners, as in any JTextField.
 * Built with a prompt, the field shows the prompt in grey while it is empty and unfocused, and
 * fires the action listeners by itself once the user stops typing, so the search follows the
 * typing.
 */
public class SearchField extends JTextField
{
	private String prompt;
	private int minChars;
	// Null when the search runs on Enter only.
	private Timer typingTimer;

	public SearchField()
	{
		this(null, 0, 0);
	}

	/**
	 * @param prompt   shown while the field is empty and unfocused; null shows nothing
	 * @param delay    milliseconds of no typing after which the search fires; 0 searches on Enter
	 *                 only
	 * @param minChars the search fires after typing only when the text is at least this long
	 */
	public SearchField(String prompt, int delay, int minChars)
	{
		this.prompt = prompt;
		this.minChars = minChars;

		if (delay > 0)
		{
			typingTimer = new Timer(delay, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					postActionEvent();
				}
			});
			typingTimer.setRepeats(false);
			getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					textChanged();
				}
				public void removeUpdate(DocumentEvent e) {
					textChanged();
				}
				public void changedUpdate(DocumentEvent e) {
				}
			});
		}

		// The prompt is drawn only while unfocused, so a focus change repaints it.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				repaint();
			}
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	private void textChanged()
	{
		// Each change starts the wait again, so only the pause after the last key searches.
		if (getDocument().getLength() >= minChars)
			typingTimer.restart();
		else
			typingTimer.stop();
	}

	/**
	 * Empties the field without starting a search.
	 */
	public void clear()
	{
		setText("");
		if (typingTimer != null)
			typingTimer.stop();
	}

	/**
	 * A search fired by Enter cancels the one waiting for the typing pause.
	 */
	@Override
	protected void fireActionPerformed()
	{
		if (typingTimer != null)
			typingTimer.stop();
		super.fireActionPerformed();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if (prompt != null && getDocument().getLength() == 0 && !hasFocus())
		{
			Insets insets = getInsets();
			FontMetrics fm = g.getFontMetrics(getFont());
			int y = insets.top + (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2
					+ fm.getAscent();
			g.setColor(Color.GRAY);
			g.setFont(getFont());
			g.drawString(prompt, insets.left + 2, y);
		}
	}
}
