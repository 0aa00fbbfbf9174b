/*
 * Edit action that copies objects to the clipboard through the commander. Its icons come from the
 * images resource set, and its shortcut is the platform menu key plus C. The copy runs on a
 * background worker, and key-repeat events are ignored so that a held key does not start repeated
 * copies.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class CopyAction extends ApplicationAction {
    @InjectedResource(key = "TB_copy")
    private ImageIcon largeIcon;
    @InjectedResource(key = "TB_copyPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key = "TB_copyRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key = "MB_copy")
    private ImageIcon smallIcon;

    public CopyAction() {
        this(Res.get("Item_Copy"));
    }

    public CopyAction(String pName) {
        super(pName);
        // Must run before the putValue calls, because the icon fields are filled only by
        // injection.
        injectResources();
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        putValue(SHORT_DESCRIPTION, Res.get("TT_copy"));
        putValue(LARGE_ICON_KEY, largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue(SMALL_ICON, smallIcon);
    }

    private void injectResources() {
        ResourceInjector.get("images").inject(this);
    }

    /**
     * Do performance logic here.
     */
    @Override
    public int doAction() {
        
        // repeatKeyEvent is inherited; while it is set, nothing is copied, and 0 is returned
        // either way.
        if (!repeatKeyEvent) {
            SwingWorkerVariant copyWorker = new SwingWorkerVariant(Builder.mainDialog.getFrame()) {

                @Override
                protected void doNonUILogic() {
                    Builder.mainDialog.getCommander().copyObjectsToClipboard();
                }

                @Override
                protected void doUIUpdateLogic() {
                }
            };
            copyWorker.start();
        }
        return 0;
    }
}
