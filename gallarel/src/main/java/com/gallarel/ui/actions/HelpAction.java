/*
 * Opens the application's help, bound to F1, with toolbar and menu icons. The constructor injects
 * four icons from the images resource bundle into the annotated fields and then copies them into
 * the action's properties. doAction builds a path from resource strings and opens that local help
 * page, or an online help URL when the file is missing.
 */
package com.gallarel.ui.actions;

import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.Res;

import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class HelpAction extends ApplicationAction {
    // injected resources
    @InjectedResource(key="TB_help")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_helpPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_helpRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key="MB_help")
    private ImageIcon smallIcon;

    public HelpAction() {
        this(MessageFormat.format(Res.get("Item_Help"), Res.get("AppName")));
    }
    
    /**
     * Injection must run before the putValue calls below, since they read the annotated icon
     * fields.
     */
    public HelpAction(String pName) {
        super(pName);
        
        // Inject the resources for the action
        injectResources();
        
        // Set the properties for this action
        putValue(Action.ACCELERATOR_KEY, 
                 KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
        putValue(Action.SHORT_DESCRIPTION,
                 MessageFormat.format(Res.get("TT_help"), Res.get("AppName")));
        putValue(Action.LARGE_ICON_KEY, largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue(Action.SMALL_ICON, smallIcon);
    }
    
    private void injectResources() {
        ResourceInjector.get("images").inject(true, new Object[] { this });
    }
    
    public int doAction() {
        // Nothing opens while repeatKeyEvent is set.
        if (!repeatKeyEvent) {
            // The path is ComponentsDir, HelpSystem and MainHelpFile, each a resource string,
            // joined with the platform separator.
            String s = Res.get("ComponentsDir") + 
                        File.separator + 
                        Res.get("HelpSystem") + 
                        File.separator + 
                        Res.get("MainHelpFile");
            
            logger.debug("Opening help file: " + s);
            
            File helpFile = new File(s);
            
            if (helpFile.exists()) {
                RichTextLaunch.launchRichTextPage(helpFile.getAbsolutePath());
            } else {
                WebApp.launchWebPage(Res.get("HelpSystem.online.url"));
            }
        }
        
        return 0;
    }
}
