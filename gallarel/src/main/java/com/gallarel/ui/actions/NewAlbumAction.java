/*
 * Menu and toolbar action that starts a new album: its icons are filled in by resource injection
 * and registered under Swing's action keys with a menu-shortcut+N accelerator, and doAction opens
 * the main dialog's starting points.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class NewAlbumAction extends ApplicationAction {
	
	/**
	 * These fields are filled by injectResources, so the constructor must inject before it reads
	 * them.
	 */
	@InjectedResource(key="TB_new")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_newPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_newRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_new")
	private ImageIcon smallIcon;
	
	public NewAlbumAction() {
		this(Res.get("Item_New"));
	}
	
	public NewAlbumAction(String pName) {
		super(pName);
		// Must run before the putValue calls below, or the icons would be stored as null.
		injectResources();
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, 
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_newProject"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
	}
	
	private void injectResources() {
	    ResourceInjector.get("images").inject(this);
	}
	
	public int doAction() {
		// Auto-repeated key presses and a missing main dialog are ignored; while a preview is open
		// nothing happens, and OK_OPTION is returned in every case.
		if (repeatKeyEvent == false && Builder.mainDialog != null) {
			if (Builder.mainDialog.isPreviewOpen()) return JOptionPane.OK_OPTION;
			Builder.mainDialog.doStartingPoints();
		}
		return JOptionPane.OK_OPTION;
	}
}
