/*
 * Opens the preferences dialog over the main frame. When the user confirms, it saves the settings
 * and applies the grid setting to the main window. The dialog is disposed whether or not it
 * succeeded.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.PreferencesDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Res;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PreferencesAction extends ApplicationAction {

  @InjectedResource(key = "TB_preferences") private ImageIcon largeIcon;
  @InjectedResource(key = "MB_preferences")    private ImageIcon smallIcon;


  public PreferencesAction() {
    this(Res.get("Preferences"));
  }

  public PreferencesAction(String pName) {
    super(pName);
    ResourceInjector.get("images").inject(new Object[] { this });
    
    putValue(SHORT_DESCRIPTION, Res.get("TT_prefs"));
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue(SMALL_ICON, smallIcon);
    
  }

  public int doAction() {
    MainDialog mainD = Builder.mainDialog;
    PreferencesDialog prefDlg = new PreferencesDialog(mainD.getFrame(), 
        Res.get("AppName"), true);
    prefDlg.setLocationRelativeTo(mainD.getFrame());
    prefDlg.setVisible(true);
    if (prefDlg.success) {
      prefDlg.savePreferences();
      // Reads the static ProjectCanvas.showGrid after savePreferences and applies whatever that
      // flag then holds.
      mainD.setGridVisible(ProjectCanvas.showGrid);	    
    }
    prefDlg.dispose();
    return 0;
  }
}
