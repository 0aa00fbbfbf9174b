/*
 * Moves the selected object one layer backward by delegating to the shared AdjustLayerAction
 * instance. Its own display name is passed as the operation key. The shortcut is
 * menu-shortcut+Shift+Down, while the to-back action uses the same keys without Shift.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class SendBackwardAction extends ApplicationAction
{
    @InjectedResource(key="TB_sendBackward")
    private ImageIcon largeIcon;
    @InjectedResource(key="MB_sendBackward")
    private ImageIcon smallIcon;

    public SendBackwardAction()
    {
        super(Res.get("Item_Backward"));

        // Icons are injected before being stored as action values below.
        ResourceInjector.get("images").inject(this);

        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+InputEvent.SHIFT_MASK, false) );
        putValue(SHORT_DESCRIPTION, Res.get("TT_backward"));
        putValue("SwingLargeIconKey", largeIcon);
        putValue(SMALL_ICON, smallIcon);
    }

    @Override
    public int doAction()
    {
        AdjustLayerAction layerAction = (AdjustLayerAction)ActionFactory.getAction(AdjustLayerAction.class);
        // The NAME value is the localized Item_Backward string, so doReorderObject must recognise
        // that exact string to choose the backward step.
        layerAction.doReorderObject((String)getValue(NAME));

        return 0;
    }
}
