/*
 * Shows the online store popup when the "ShowOnlineStorePopup" feature is enabled. The constructor
 * injects and stores the toolbar and menu icons. displayStorePopup fetches the shared
 * PopupStorePanel in the worker's construct step, and finished then shows it if it is hidden.
 * doAction always passes forcePopup as true.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.PopupStorePanel;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorker;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ShopAction extends ApplicationAction
{
    @InjectedResource(key="TB_shop")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_shopPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_shopRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key="MB_shop")
    ImageIcon smallIcon;

    public ShopAction()
    {
        this(Res.get("Item_StorePopup"));
    }
    
    public ShopAction(String pName)
    {
        super(pName);

        // Icons must be injected before the putValue calls read the fields.
        injectResources();

        putValue(SHORT_DESCRIPTION, Res.get("TT_StorePopup"));
        putValue(SMALL_ICON, smallIcon);
        putValue("SwingLargeIconKey", largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
    }

    private void injectResources()
    {
        ResourceInjector.get("images").inject(true, this);
    }

    @Override
    public int doAction()
    {
        displayStorePopup(true);

        return 0;
    }

    public void displayStorePopup(final boolean forcePopup)
    {
        // When the feature flag is off, nothing is created or shown.
        if(FeatureMap.getInstance().get("ShowOnlineStorePopup"))
        {
            SwingWorker worker = new SwingWorker()
            {
                @Override
                public Object construct()
                {
					// construct returns the panel instance, and finished receives it back through
					// get().
					PopupStorePanel popup = (PopupStorePanel)PopupStorePanel.getInstance("StorePopupMessageKey");

                    // doAction passes true, so a user-triggered open sets ignore-prefs on the
                    // panel. Other callers can pass false.
                    popup.setIgnorePrefs(forcePopup);

                    return popup;
                }
				
                @Override
                public void finished()
                {
                    PopupStorePanel popup = (PopupStorePanel)get();
                    // The panel is shown only if it is not already visible, so repeated triggers
                    // do not show it again.
                    if(!popup.isVisible())
                        popup.setVisible(true);
                }
            };
            worker.start();
        }
    }
}
