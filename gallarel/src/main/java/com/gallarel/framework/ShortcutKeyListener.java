/*
 * Maps keyboard shortcuts on the application frame to editing, diagnostic and maintenance
 * commands. keyPressed handles only arrow-key nudging. keyReleased handles everything else, using
 * one else-if chain on the key code and then testing modifier masks inside the chosen branch. Most
 * branches delegate to frame.commander, and a few show results in message dialogs parented on
 * frame. The frame reference is the only state, and SaveTextArtStyleWorker also reads it.
 */
package com.gallarel.framework;

import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.InteractiveWizardAction;
import com.gallarel.util.MemoryUtil;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

/**
 * Listen for certain keyboard commands for triggering specific actions.
 */
final class ShortcutKeyListener extends KeyAdapter
{
	/**
	 * Package-visible so that SaveTextArtStyleWorker can reach the canvas and use the frame as its
	 * dialog parent.
	 */
	final AppFrame frame;

	/**
	 * keyReleased reads frame.toolkit on every event, so the frame passed here must not be null.
	 */
	ShortcutKeyListener(AppFrame appFrame)
	{
		super();
		frame = appFrame;
	}

	@Override
	public final void keyPressed(KeyEvent ke)
	{
		int		keyCode;
		// Nudging is done on press rather than release, so a held arrow key that the platform
		// auto-repeats nudges repeatedly.
		keyCode = ke.getKeyCode();
		
		//---------------------------------------------------------------------------
		// handle arrow keys for nudging
		//---------------------------------------------------------------------------
		if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
			|| keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT)
		{
			int sModifiers = ke.getModifiers();
			// The menu shortcut mask is Ctrl on most platforms and Command on macOS.
			int commandMask = frame.toolkit.getMenuShortcutKeyMask();
			// Shift+Up and Ctrl+Up fall through and do nothing. Alt is not tested, so Alt+Up still
			// nudges.
			if (((sModifiers & InputEvent.SHIFT_MASK) == 0) && ((sModifiers & commandMask) == 0))
			{
				// no shift key and no menu shortcut key
				frame.commander.doNudgeSelection(keyCode);
				return;
			}
		}
	}
	
	//-----------------------------------------------------------------
	// handle the shortcut keys when they are released
	//-----------------------------------------------------------------
	@Override
	public final void keyReleased(KeyEvent ke)
	{
		int		keyCode;
		keyCode = ke.getKeyCode();
		int sModifiers = ke.getModifiers();
		// Both masks are read once here and shared by every branch below.
		int commandMask = frame.toolkit.getMenuShortcutKeyMask();
		
		//---------------------------------------------------------------------------
		// handle delete like menu does
		//---------------------------------------------------------------------------
		if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)
		{
			frame.commander.deleteSelectedObject();
			frame.setCommandStates();
			return;
		}
		
		//---------------------------------------------------------------------------
		// handle ctrl-shift-alt-M to save a Theme
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_M)
		{
			// All three of Ctrl, Shift and Alt are required. Extra modifiers such as Meta are not
			// excluded.
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
						&& ((sModifiers & InputEvent.SHIFT_MASK) != 0)
						&& ((sModifiers & InputEvent.ALT_MASK) != 0))
			{
				frame.commander.doSaveAsTheme();
				frame.setCommandStates();
				return;
			}
		}
		//---------------------------------------------------------------------------
	    // fix all text sizes
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_T)
		{
			// fix all text sizes
			if ((sModifiers & InputEvent.CTRL_MASK) != 0) 
			{
				frame.commander.fixTextSizes();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// recover, repair XML
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_R)
		{
			// recover, repair XML
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) && ((sModifiers & InputEvent.ALT_MASK) != 0))
			{
				frame.commander.doRestoreXML();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// lock children
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_HOME)
		{
			// lock children
			if ((((sModifiers & InputEvent.CTRL_MASK) != 0) && ((sModifiers & InputEvent.ALT_MASK) != 0))
							&& ((sModifiers & InputEvent.SHIFT_MASK) == 0))
			{
				frame.commander.lockChildren();
				return;
			}
		}
			
		//---------------------------------------------------------------------------
		// select next page object
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_PAGE_DOWN)
		{
			// This uses the platform menu key rather than Ctrl, so on macOS it is
			// Command+PageDown. The branch has no return, but nothing follows the chain.
			if ((sModifiers & commandMask) != 0)
			{
				// select next Object
				frame.commander.selectNextUnlocked(); 
			}
		}

		//---------------------------------------------------------------------------
		// update
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_U)
		{
			// Requires the menu key plus Alt. Adding Shift repaints every slide. Without Shift,
			// only the current rendering is flagged and its page button image saved. Both paths
			// mark the project dirty.
			if (((sModifiers & commandMask) != 0) && ((sModifiers & InputEvent.ALT_MASK) != 0))
			{
				// update
				if ((sModifiers & InputEvent.SHIFT_MASK) != 0)
				{
					frame.pageTable.repaintAllSlides();
				}
				else
				{
					// The current rendering is marked for redraw only if one exists.
					ProjectComponent rendering = frame.projectCanvas.getCurrentRendering();
					// Without a current rendering there is nothing to flag, but the page button
					// image is still saved.
					if (rendering != null)
					{
						rendering.redraw = true;
					}
					frame.pageTable.savePageButtonImage();
				}

				frame.setProjectDirty();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// run the interactive wizard
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_C)
		{
			if (((sModifiers & commandMask) != 0))
			{
				// run the interactive wizard
				if ((sModifiers & InputEvent.ALT_MASK) != 0)
				{
					// The wizard action is looked up from ActionFactory by its class and cast to
					// its concrete type before running.
					InteractiveWizardAction wizard = (InteractiveWizardAction)ActionFactory.getAction(InteractiveWizardAction.class);
					wizard.doAction();
					return;
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// randomize page and page link ids
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_I)
		{
			if (((sModifiers & commandMask) != 0))
			{
				// randomize page and page link ids
				if ((sModifiers & InputEvent.ALT_MASK) != 0)
				{
					// Needs the menu key, Alt and Shift together, since every page and page link
					// ID in the project changes.
					if ((sModifiers & InputEvent.SHIFT_MASK) != 0)
					{
						// The wait cursor covers the randomization call. The default cursor is
						// restored before the confirmation dialog appears.
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						frame.commander.doRandomizePageIDs(frame.commander.project);
						frame.setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(frame, "All page and page link IDs have been changed.");
						return;
					}
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// show the project path
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F)
		{
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
					&& ((sModifiers & InputEvent.ALT_MASK) != 0) 
					&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				// show the project path
				if (frame.commander.projectFile != null)
				{
					JOptionPane.showMessageDialog(frame, "Project path: " + frame.commander.projectFile.getAbsolutePath());
					return;
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// run change action
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_5)
		{
			// Ctrl+Alt+Shift is required here and in the next four branches (G, D, O and W).
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
						&& ((sModifiers & InputEvent.ALT_MASK) != 0)
						&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.doChange();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// ungroup all objects
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_G)
		{
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
						&& ((sModifiers & InputEvent.ALT_MASK) != 0)
						&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.doUngroupAllObjects();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// recover original image
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_D)
		{
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
					&& ((sModifiers & InputEvent.ALT_MASK) != 0)
					&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.recoverOriginalImage();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// open the object file externally
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_O)
		{
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
					&& ((sModifiers & InputEvent.ALT_MASK) != 0)
					&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.openObjectFileExternal();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// list all videos
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_W)
		{
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
					&& ((sModifiers & InputEvent.ALT_MASK) != 0)
					&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.listAllVideos();
				return;
			}
		}
		
		//---------------------------------------------------------------------------
		// handle SHIFT-F11 to show memory usage
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F11)
		{
			if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				// Each figure is bytes divided by 1024*1024, then rounded to one decimal. For
				// example, 123.456 becomes 1234.56, rounds to 1235, and is divided by 10 to give
				// 123.5.
				double total = (double)Runtime.getRuntime().totalMemory() / (1024 * 1024);
				total = Math.round(total * 10) / 10.0;
				double free = (double)Runtime.getRuntime().freeMemory() / (1024 * 1024);
				free = Math.round(free * 10) / 10.0;
				// Used memory subtracts the unrounded free figure from the already rounded total,
				// so used plus free can differ from total by 0.1.
				double used = total - (double)Runtime.getRuntime().freeMemory() / (1024 * 1024);
				used = Math.round(used * 10) / 10.0;
				double max = (double)Runtime.getRuntime().maxMemory() / (1024 * 1024);
				max = Math.round(max * 10) / 10.0;
				JOptionPane.showMessageDialog(frame, "" + total + "MB total    \n" + used + "MB used\n" + free + "MB free\n" + max + "MB max");
			}
		}
		
		//---------------------------------------------------------------------------
		// handle SHIFT-F12 to run Garbage collection
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F12)
		{
			// Shift-F12 triggers collection even with other modifiers held.
			if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				MemoryUtil.gc();
			}
		}
		
		//---------------------------------------------------------------------------
		// show information on currently selected object
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F10)
		{
			// Ctrl+Shift is tested first, so the Shift-only branch below runs only when Ctrl is
			// not held.
			if (((sModifiers & InputEvent.CTRL_MASK) != 0) 
						&& ((sModifiers & InputEvent.SHIFT_MASK) != 0))
			{
				frame.commander.showSelectedObjectInfo();
				return;
			}
		
			else if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				PageObject selObject = frame.projectCanvas.getSelectedObject();
				
				// When nothing is selected, the current rendering's background object is used
				// instead, if a rendering exists.
				if (selObject == null)
				{
					// try getting background
					ProjectComponent pcomp = frame.projectCanvas.getCurrentRendering();
					if (pcomp != null)
					{
						selObject = pcomp.getBackgroundObject();
					}
				}
				
				if (selObject != null)
				{
					String objectFile = selObject.getPropertyValue("fileName");
					String originalFile = selObject.getPropertyValue("originalFile");
					String textImageFile = selObject.getPropertyValue("textImageFile");
					String hiResFileName = selObject.getPropertyValue("hiresFileName");
					// A missing hiresFileName is concatenated as the text null.
					String hiresMessage = "\nHiRes filename = " + hiResFileName;
					
					// The checks run from most to least specific. An image with both original and
					// object files shows both names. Text with a fill image shows text and fill
					// names. Then an object file alone, then an original file alone. With none of
					// these, no dialog appears.
					if ((objectFile != null) && (originalFile != null))
					{
						String message = "Original file = " + originalFile + "\nObject filename = " + objectFile + hiresMessage;
						JOptionPane.showMessageDialog(frame, message);
					}
					else if ((objectFile != null) && (textImageFile != null))
					{
						String message = "Text file = " + objectFile + "\nText fill image = " + textImageFile;
						JOptionPane.showMessageDialog(frame, message);
					}
					else if (objectFile != null)
					{
						String message = "Object filename = " + objectFile + hiresMessage;
						JOptionPane.showMessageDialog(frame, message);
					}
					else if (originalFile != null)
					{
						String message = "Original file = " + originalFile;
						JOptionPane.showMessageDialog(frame, message);
					}
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// handle SHIFT-F1 to get an estimate of the project size
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F1)
		{
			if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				// calcProjectSize must run before getGaugeLevel so the level reflects the current
				// project. The level is shown as megabytes.
				frame.fillGauge.calcProjectSize();
				int estimatedSize = frame.fillGauge.getGaugeLevel();
				JOptionPane.showMessageDialog(frame, "Estimated project size = " + estimatedSize + "MB");
			}
		}
		
		//---------------------------------------------------------------------------
		// handle SHIFT-CTRL-F5 to toggle log4j debug state
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_F5)
		{
			if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				if ((sModifiers & InputEvent.CTRL_MASK) != 0) 
				{
					// Only an error level switches to debug, and any other level switches back to
					// error. The debug message is logged after enabling debug and before disabling
					// it, so it appears in both directions.
					if (Builder.LOG_LEVEL == Builder.LEVEL_ERROR)
					{
						Builder.configureLogger(Builder.LEVEL_DEBUG);
						AppFrame.logger.debug("Entered debug logging mode.");
					}
					else
					{
						AppFrame.logger.debug("Entering normal logging mode.");
						Builder.configureLogger(Builder.LEVEL_ERROR);
					}
				}
			}
		}
		
		//---------------------------------------------------------------------------
		// handle CTRL-Shift-S to save the selected TextArt style
		//---------------------------------------------------------------------------
		else if (keyCode == KeyEvent.VK_S)
		{
			if ((sModifiers & InputEvent.SHIFT_MASK) != 0) 
			{
				if ((sModifiers & InputEvent.CTRL_MASK) != 0) 
				{
					// The worker receives this listener so it can reach the canvas and use the
					// frame as its dialog parent. Any selection that is not TextArt makes it do
					// nothing.
					SaveTextArtStyleWorker styleSave = new SaveTextArtStyleWorker(this, frame);
					styleSave.start();
				}
			}
		}
	}
}
