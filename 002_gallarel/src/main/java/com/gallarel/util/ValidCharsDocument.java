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
		// Only single-character inserts are checked against validChars.
		if (s.length() == 1) 
		{
			if (ValidCharsDocument.validChars.indexOf(s) == -1) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}

		// The limit is tested against the length before the insert, so the whole string is dropped
		// once validLength is reached.
		if (super.getLength() < validLength)
			super.insertString(offset, s, attrSet);
	}
}
