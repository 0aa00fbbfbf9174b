/*
 * Pastes without the usual offset by calling doPaste(false) on the shared PasteAction instance
 * from ActionFactory. It carries its own icons, tooltip and shortcut.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PasteInPlaceAction extends ApplicationAction {
  @InjectedResource(key = "TB_pasteInPlace") private ImageIcon largeIcon;
  @InjectedResource(key = "TB_pasteInPlacePressed") private ImageIcon largeIconPressed;
  @InjectedResource(key = "TB_pasteInPlaceRollover") private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_pasteInPlace") private ImageIcon smallIcon;


  public PasteInPlaceAction() {
    this(Res.get("Item_SuperPaste"));
  }

  public PasteInPlaceAction(String pName) {
    super (pName);
    injectResources();

    // Adding SHIFT_MASK gives menu shortcut plus Shift plus V, a different key from plain paste.
    // PasteAction.doAction also skips the offset when Shift is held, so both routes paste the same
    // way.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + Event.SHIFT_MASK, false));

    putValue(SHORT_DESCRIPTION, Res.get("TT_pasteInPlace"));
    putValue(LARGE_ICON_KEY ,      largeIcon);
    putValue("PressedIconKey",  largeIconPressed);
    putValue("RolloverIconKey", largeIconRollover);
    putValue(SMALL_ICON,              smallIcon);
  }

  private void injectResources() {
    ResourceInjector.get("images").inject(new Object[] { this });  
  }
    
  public int doAction() {
    ((PasteAction) ActionFactory.getAction(PasteAction.class)).doPaste(false);
    return 0;
  }
}
