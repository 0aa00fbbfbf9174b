package com.gallarel.ui.actions;

import com.gallarel.util.FileUtils;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Base for menu and toolbar actions. Subclasses put their work in doAction, which runs later on
 * the event thread.
 */
public abstract class ApplicationAction extends AbstractAction
{
	protected static Logger logger = Logger.getLogger(ApplicationAction.class);
	
	protected RepeatKeyDetector keyDetector;
	protected boolean repeatKeyEvent = false;
	protected ActionEvent event;
	
	public final static String LARGE_ICON_KEY = "SwingLargeIconKey";
	public final static String ROLLOVER_ICON_KEY = "RolloverIconKey";
	public final static String PRESSED_ICON_KEY = "PressedIconKey";
	public final static String EXTRA_LARGE_ICON_KEY = "ExtraLargeIconKey";	
	public final static String EXTRA_LARGE_ICON_KEY_PRESSED = "ExtraLargeIconKeyPressed";	
	public final static String EXTRA_LARGE_ICON_KEY_ROLLOVER = "ExtraLargeIconKeyRollover";	
	
	public ApplicationAction(String pName)
	{
		super(pName);
	}
	
	public ApplicationAction(String pName, ImageIcon pIcon)
	{
		super(pName, pIcon);
	}

	public ApplicationAction(String pName, ImageIcon pIcon, String pDesc, Integer mnemonic)
	{
		super(pName, pIcon);
		super.putValue(SHORT_DESCRIPTION, pDesc);
		super.putValue(MNEMONIC_KEY, mnemonic);
	}
	
	public abstract int doAction();
	
	public void actionPerformed(final ActionEvent pEvent)
	{
		// doAction reads event, which is set only until the deferred run finishes. Each
		// deferred run sets it to its own event before calling doAction.
		event = pEvent;
		// Deferring lets the current event finish dispatching before doAction starts.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				event = pEvent;
				doAction();
				event = null;
			}
		});
	}
	/**
	 * If the keyStroke event is for Java version 1.6 or earlier and an accelerator key,
	 * bind a key detector instance to the accelerator key in order to 
	 * check for a repetitive key event as opposed to a discrete key event.
	 */
	public void putValue(String key, Object newValue)
	{
		if(key.contentEquals(ACCELERATOR_KEY) && newValue instanceof KeyStroke)
		{
			int[] version = FileUtils.getJavaVersion();
			// Only Java 1.x up to 1.6 gets a detector, for example version {1,6}. Each accelerator
			// set this way registers another dispatcher.
			if(version[0] == 1 && (version[1] <= 6)){
				KeyStroke keyStroke = (KeyStroke)newValue;
				int keyCode = keyStroke.getKeyCode();
				keyDetector = new RepeatKeyDetector(keyCode);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDetector);
			}
		}
		super.putValue(key, newValue);
	}

	protected class RepeatKeyDetector implements KeyEventDispatcher
	{
		private int keyCode;
		private boolean keyPressed = false;
		
		private RepeatKeyDetector(int pKeyCode)
		{
			keyCode = pKeyCode;
		}
		
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			if(e.getKeyCode() == keyCode)
			{
				switch(e.getID())
				{
				case KeyEvent.KEY_PRESSED:
					// A press that arrives while the key is still held counts as a repeat. Press,
					// press, press gives false, true, true, and a release resets it.
					repeatKeyEvent = keyPressed;
					keyPressed = true;
					break;
				case KeyEvent.KEY_RELEASED:
					keyPressed = false;
					break;
				}
			}
			// Returning false lets the key event still reach its usual target.
			return false;
		}
		
	}
	
}
