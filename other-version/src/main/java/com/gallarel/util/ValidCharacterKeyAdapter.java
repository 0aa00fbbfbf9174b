package com.gallarel.util;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

public class ValidCharacterKeyAdapter extends KeyAdapter
{
	private Component parent;

	/**
	 * Creates a ValidCharacterKeyAdapter to validate that typed keys are either letters, digits,
	 * 'backspace', or 'delete'.
	 *
	 * @param parent parent window for error popup, use null for no parent
	 */
	public ValidCharacterKeyAdapter(Component parent)
	{
		this.parent = parent;
	}

	/**
	 * Verify each key typed matches one of the valid cases.
	 *
	 * @param event Key event object containing the key details
	 */
	@Override
	public void keyTyped(KeyEvent event)
	{
		String key = String.valueOf(event.getKeyChar());
		char c = key.charAt(0);

		// Backspace and delete arrive as key chars equal to their key codes, so they pass this
		// check; spaces, punctuation and symbols are rejected.
		if((!Character.isLetterOrDigit(c)) && (c != KeyEvent.VK_BACK_SPACE) && (c != KeyEvent.VK_DELETE))
		{
			JOptionPane.showMessageDialog(parent, "Field only supports letters or numbers.");
			Toolkit.getDefaultToolkit().beep();
			// Consuming the event keeps the rejected character out of the text component.
			event.consume();
		}
	}
}
