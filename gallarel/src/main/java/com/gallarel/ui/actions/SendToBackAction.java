/*
 * Sends the selected object to the back of the layer order by delegating to the shared
 * AdjustLayerAction. The action's localized name is passed as the operation key, and
 * menu-shortcut+Down is bound as the accelerator.
 */
package com.gallarel.ui.actions;

import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class SendToBackAction extends ApplicationAction
{
    @InjectedResource(key="TB_toBack")
    private ImageIcon largeIcon;
    @InjectedResource(key="MB_toBack")
    private ImageIcon smallIcon;

    public SendToBackAction()
    {
        super(Res.get("Item_ToBack"));

        // Injection fills largeIcon and smallIcon before they are stored as action values.
        ResourceInjector.get("images").inject(this);

        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false) );
        putValue(SHORT_DESCRIPTION, Res.get("TT_toBack"));
        putValue("SwingLargeIconKey", largeIcon);
        putValue(SMALL_ICON, smallIcon);
    }

    @Override
    public int doAction()
    {
        AdjustLayerAction layerAction = (AdjustLayerAction)ActionFactory.getAction(AdjustLayerAction.class);
        // The name passed is the localized Item_ToBack text, which doReorderObject uses to tell
        // this operation apart from the other reorder actions.
        layerAction.doReorderObject((String) getValue(NAME));

        return 0;
    }
}
