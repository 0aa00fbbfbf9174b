/*
 * Menu action that opens layer management for the current page by handing off to the shared
 * AdjustLayerAction instance.
 */
package com.gallarel.ui.actions;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class ManageLayersAction extends ApplicationAction {

    public ManageLayersAction() {
      super("Layers");

      // The shortcut is the platform menu key plus Shift plus L, for example Ctrl+Shift+L on
      // Windows.
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_L,  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK, false ));
   }

    public  int doAction() {
        AdjustLayerAction layerAction = (AdjustLayerAction) ActionFactory.getAction(AdjustLayerAction.class);
        layerAction.managePageLayers();
        return 0;
     }
}
