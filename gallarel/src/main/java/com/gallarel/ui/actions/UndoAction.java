/*
 * Defines the Undo menu and toolbar action. The constructor fills its icon fields through resource
 * injection, then publishes the label, shortcut, tooltip and icons as action values. doAction
 * undoes the last edit through the main dialog's undo manager and refreshes the controls that
 * depend on it.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class UndoAction extends ApplicationAction
{
    @InjectedResource(key = "TB_undo")
    private ImageIcon largeIcon;
    @InjectedResource(key = "TB_undoPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key = "TB_undoRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key = "MB_undo")
    private ImageIcon smallIcon;


    /** call the resource manager to populate the images */
    private void injectResources()
    {
        ResourceInjector.get("images").inject(this);
    }


    /**
     * The accelerator is Z with the platform's menu shortcut modifier, Ctrl on Windows and Command
     * on macOS.
     */
    public UndoAction()
    {
        super(Res.get("Item_Undo"));

        // Must run before the putValue calls below, because the icon fields stay null until the
        // injector fills them from the "images" resource set.
        injectResources();

        // KeyStroke
        putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask(),
                false));

        // ToolTip
        putValue(Action.SHORT_DESCRIPTION, Res.get("TT_undo"));

        // Large Icon
        putValue(Action.LARGE_ICON_KEY, largeIcon);

        // Pressed Icon
        putValue("PressedIconKey", largeIconPressed);

        // RollOver Icon
        putValue("RolloverIconKey", largeIconRollover);

        // Small Icon (menu)
        putValue(Action.SMALL_ICON, smallIcon);
    }


    public int doAction()
    {
        MainDialog app = Builder.mainDialog;
        app.getUndoManager().undo();
        // After the undo, the undo/redo state and the selection toolbars are refreshed so they
        // match the restored project; the result is always 0.
        app.refreshUndoRedo();
        app.setToolbarsForSelection();
        return (0);
    }
}
