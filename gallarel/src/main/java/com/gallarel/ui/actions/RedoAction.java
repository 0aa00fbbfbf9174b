/*
 * Redo command: calls redo on the main dialog's undo manager, then refreshes the undo/redo state
 * and the toolbars.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class RedoAction extends ApplicationAction
{
	@InjectedResource(key="TB_redo")
	private ImageIcon largeIcon;

	@InjectedResource(key="TB_redoPressed")
	 private ImageIcon largeIconPressed;

	@InjectedResource(key="TB_redoRollover")
	 private ImageIcon largeIconRollover;

	@InjectedResource(key="MB_redo")
	private ImageIcon smallIcon;

	public RedoAction()
	{
		super(Res.get("Item_Redo"));
		// Injection fills the icon fields, so it must come before the putValue calls.
		injectResources();
		// Shortcut is the platform's menu modifier plus Shift plus Z.
		putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK, false));
		putValue("ShortDescription", Res.get("TT_redo"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue("SmallIcon", smallIcon);
	}

	private void injectResources()
	{
		ResourceInjector.get("images").inject(new Object[]{this});
	}

	public int doAction()
	{
		MainDialog app = Builder.mainDialog;
		app.getUndoManager().redo();
		app.refreshUndoRedo();
		app.setToolbarsForSelection();
		return 0;
	}
}
