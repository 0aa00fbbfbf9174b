/*
 * Opens the global content search dialog from a menu item, a toolbar button, or the Ctrl/Command+F
 * shortcut. The constructor injects four icons from the "images" resource set into the annotated
 * fields, then stores them as action values together with the accelerator and tooltip. doAction
 * creates a new SearchContentDlog on each call and shows it relative to the main frame.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.SearchContentDlog;
import com.gallarel.framework.Builder;
import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class SearchAction extends ApplicationAction
{
    /**
     * These fields are filled by the ResourceInjector call in the constructor, so they are null
     * until injectResources runs.
     */
    @InjectedResource(key="TB_search")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_searchPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_searchRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key="MB_search")
    private ImageIcon smallIcon;

    public SearchAction()
    {
        this("Global Search & Add...");
    }

    public SearchAction(String pName)
    {
        super(pName);

        // Injection must come before the putValue calls below, or the icon values would be stored
        // as null.
        injectResources();

        // getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS, so the
        // shortcut follows the platform convention.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false) );
        putValue(SHORT_DESCRIPTION, Res.get("ChooseContent"));
        putValue("SwingLargeIconKey", largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue(SMALL_ICON, smallIcon);
    }

    private void injectResources()
    {
        ResourceInjector.get("images").inject(true, this);
    }

    @Override
    public int doAction()
    {
        SearchContentDlog dlog = new SearchContentDlog();
        dlog.setLocationRelativeTo(Builder.mainDialog.getFrame());
        dlog.setVisible(true);
        
        return 0;
    }
}
