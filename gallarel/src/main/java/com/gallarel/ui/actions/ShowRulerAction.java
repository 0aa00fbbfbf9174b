/*
 * Toggle action for the ruler. doAction saves the new state to the "ShowRuler" preference and then
 * shows or hides the ruler. When the canvas is maximized, the main dialog's ruler is used;
 * otherwise the desktop pane's ruler is used.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ShowRulerAction extends ApplicationAction
{
    @InjectedResource(key="TB_ruler")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_rulerPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_rulerRollover")
    private ImageIcon largeIconRollover;

    public ShowRulerAction()
    {
        this(Res.get("Item_ShowRuler"));
    }
    
    public ShowRulerAction(String pName)
    {
        super(pName);

        injectResources();

        putValue(SHORT_DESCRIPTION, Res.get("TT_rulerShow"));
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
        // SELECTED_KEY must hold a Boolean, or toString would throw.
        Boolean selected = (Boolean)getValue(SELECTED_KEY);
        // The preference is stored as the text "true" or "false".
        Prefs.getInstance().setProperty("ShowRuler", selected.toString()); // save preference

        MainDialog app = Builder.mainDialog;
        // Only one ruler owner is updated, chosen by whether the canvas is currently maximized.
        if(app.isCanvasMaximized())
        {
            app.setRulerVisible(selected);
        }
        else
        {
            app.getDesktopPane().setRulerVisible(selected);
        }

        return 0;
    }
}
