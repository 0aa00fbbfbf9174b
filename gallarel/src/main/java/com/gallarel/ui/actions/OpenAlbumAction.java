/*
 * Lets the user pick a saved album in an image-preview file chooser and opens it in the main
 * window. The constructor fills the annotated icon fields by resource injection and then stores
 * them as action values, so injection has to come first. doAction parents the chooser on the
 * window that fired the event and runs the close action on the current project. Only then does it
 * hand the located project file to the commander and remember its folder in the preferences for
 * the next open.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.FileImagePreviewDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class OpenAlbumAction extends ApplicationAction {
  @InjectedResource(key = "TB_open")         private ImageIcon largeIcon;
  @InjectedResource(key = "TB_openPressed")  private ImageIcon largeIconPressed;
  @InjectedResource(key = "TB_openRollover") private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_open")            private ImageIcon smallIcon;


  public OpenAlbumAction() {
    this (Res.get("Item_Open"));
  }
  
  public OpenAlbumAction(String pName) {
    super (pName);
    injectResources();
    
    // Menu shortcut key plus O, which is Ctrl or Cmd depending on the platform.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));   
    
    // For the Toolbar buttons
    putValue(SHORT_DESCRIPTION, Res.get("TT_openProject"));
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue(SMALL_ICON,          smallIcon);
    putValue("PressedIconKey",    largeIconPressed);
    putValue("RolloverIconKey",   largeIconRollover);

  }
  

  private void injectResources() {
    ResourceInjector.get("images").inject(new Object[] { this });  
  }

  public int doAction() {
    // No chooser appears while repeatKeyEvent is set, when there is no main window, or while a
    // preview is open; these exits return 0, as the normal path does.
    if (repeatKeyEvent) return 0;
    if (Builder.mainDialog == null) return 0;
    MainDialog app = Builder.mainDialog;
    AppCommander commander = app.getCommander();
    if (app.isPreviewOpen()) return 0;
    FileImagePreviewDialog chooser;
    JComponent source = (JComponent) event.getSource();
    // The chooser constructors need a typed owner, so the source's top-level window is tested as a
    // Frame or a Dialog. A source with no window, or any other container, falls back to the main
    // frame.
    Container owner = source.getTopLevelAncestor();
    if (owner ==  null) owner = app.getFrame();    
    if (owner instanceof Frame)
    chooser = new FileImagePreviewDialog((Frame) owner,
        Res.get("dialog.open.header.title"), 
        Prefs.getInstance().currDir, Res.get("supported.project_ext"));
    else if (owner instanceof Dialog)
      chooser = new FileImagePreviewDialog((Dialog) owner,
          Res.get("dialog.open.header.title"), 
          Prefs.getInstance().currDir, Res.get("supported.project_ext"));
    else
    {
      chooser = new FileImagePreviewDialog(app.getFrame(),
          Res.get("dialog.open.header.title"), 
          Prefs.getInstance().currDir, Res.get("supported.project_ext"));
    }

    chooser.setVisible(true);
    if (chooser.succeeded()) {
      // 2 means closing the current project was cancelled
      if (ActionFactory.getAction(CloseAlbumAction.class).doAction() == JOptionPane.CANCEL_OPTION)
      {
        chooser.dispose();
        return 0;
      }
      // The chosen path is treated as a project directory, and ProjectUtils resolves the project
      // file inside it. Nothing opens when that file is null or missing, but the chooser is still
      // disposed below.
      File projectDir = new File(chooser.getFileName());
      File proj = ProjectUtils.getProjectPath(projectDir);
      if ((proj != null) && (proj.exists())) {
        // Stores the folder that holds the project directory; choosing /albums/trip stores
        // /albums, so the next chooser starts beside it.
        Prefs.getInstance().currDir = projectDir.getParentFile().getPath();
        commander.openProject(proj);
        // Selects the second visible row of the project tree once the project has loaded.
        app.getProjTree().getJTree().setSelectionRow(1);
      }
    }
    chooser.dispose();    
    return 0;
  }
}
