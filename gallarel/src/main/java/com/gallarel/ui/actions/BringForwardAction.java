/*
 * Bring-forward command for menus and toolbars. It loads its icons, binds menu shortcut plus Shift
 * plus Up, and passes its localized name to AdjustLayerAction.doReorderObject, which does the
 * reordering.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import java.awt.event.KeyEvent;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class BringForwardAction extends ApplicationAction {

  @InjectedResource(key = "TB_bringForward")
  private ImageIcon largeIcon;
  @InjectedResource(key = "MB_bringForward")
  private ImageIcon smallIcon;

  public BringForwardAction() {
    super(Res.get("Item_Forward"));
    ResourceInjector.get("images").inject(new Object[]{this});
    // The shortcut mask and the Shift mask are separate bits, so adding them combines them; Shift
    // sets this key apart from BringToFrontAction's shortcut plus Up.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP,
              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK, false));
    putValue(SHORT_DESCRIPTION, Res.get("TT_forward"));
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue(SMALL_ICON, smallIcon);
  }

  public int doAction() {
    AdjustLayerAction layerAction = (AdjustLayerAction)ActionFactory.getAction(AdjustLayerAction.class);
    // The localized name is all that is passed, so it is what identifies this reorder to
    // AdjustLayerAction.
    layerAction.doReorderObject((String)getValue(NAME));
    return 0;
  }

}
