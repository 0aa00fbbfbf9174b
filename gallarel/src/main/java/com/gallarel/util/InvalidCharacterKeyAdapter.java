package com.gallarel.util;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public class InvalidCharacterKeyAdapter extends KeyAdapter
{
	private List<String> INVALID_CHARS = Arrays.asList("\\", "/", ":", "*", "?", "<", ">", "|", "\"");
	
	private Component parent;
	
	/**
	 * Constructor takes parent component, needed for JOptionPane
	 * @param pParent
	 */
	public InvalidCharacterKeyAdapter(Component pParent)
	{
		parent = pParent;
	}

    @Override
    public void keyTyped(KeyEvent e)
    {
    	String c = String.valueOf(e.getKeyChar());
    	if (INVALID_CHARS.contains(c))
    	{
    		JOptionPane.showMessageDialog(parent, Res.get("MsgInvalidChars"));
    		Toolkit.getDefaultToolkit().beep();
    		e.consume();
    	}
    }
}
