package com.gallarel.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ValidCharsDocument extends PlainDocument 
{
	private static final String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890-_!@^&()+='<>[]{}.";
	private int validLength = 100;

	public void setValidLength(int length) {
		validLength = length;
	}

	public void insertString (int offset, String s, AttributeSet attrSet) throws BadLocationException 
	{
		// Every inserted character is checked against validChars.
		for (int i = 0; i < s.length(); i++) 
		{
			if (ValidCharsDocument.validChars.indexOf(s.charAt(i)) == -1) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}

		// The limit is tested against the length after the insert, so the whole string is dropped
		// if it would take the content beyond validLength.
		if (super.getLength() + s.length() <= validLength)
			super.insertString(offset, s, attrSet);
	}
}
