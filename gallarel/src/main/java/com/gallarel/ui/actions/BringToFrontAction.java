/*
 * Bring-to-front command, built like BringForwardAction but with its own icons and name, and with
 * menu shortcut plus Up, without Shift, as accelerator. doAction passes the name on to
 * AdjustLayerAction.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import java.awt.event.KeyEvent;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class BringToFrontAction extends ApplicationAction {

  @InjectedResource(key = "TB_toFront")
  private ImageIcon largeIcon;
  @InjectedResource(key = "MB_toFront")
  private ImageIcon smallIcon;

  public BringToFrontAction() {
    super(Res.get("Item_ToFront"));
    ResourceInjector.get("images").inject(new Object[]{this});
    // No Shift here, because menu shortcut plus Shift plus Up belongs to BringForwardAction.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP,
              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
    putValue(SHORT_DESCRIPTION, Res.get("TT_toFront"));
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue(SMALL_ICON, smallIcon);
  }

  public int doAction() {
    AdjustLayerAction layerAction = (AdjustLayerAction)ActionFactory.getAction(AdjustLayerAction.class);
    // The reorder itself is delegated; this action only supplies its name.
    layerAction.doReorderObject((String)getValue(NAME));
    return 0;
  }

}
