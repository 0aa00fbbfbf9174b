package com.gallarel.dlog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Icon;

/**
 * The find and replace dialog as FindReplaceDlog builds it, with a header when one is set.
 */
public class AppFindReplaceDlog extends FindReplaceDlog
{
	private DialogHeaderPanel header;

	public AppFindReplaceDlog(Frame parent)
	{
		super(parent);
	}

	public void setHeader(String title, String text, Icon icon)
	{
		headerText = text;
		if (header == null) {
			header = new DialogHeaderPanel(title, text, icon);
			getContentPane().add(header, BorderLayout.NORTH);
		} else {
			header.setTitle(title);
			header.setMessage(text);
			header.setIcon(icon);
		}
		pack();
	}
}
