/*
 * Lets the user pick an album folder with OpenAlbumDialog. It refuses to delete the project open
 * in the editor, and otherwise asks for confirmation before calling deleteAlbum. deleteAlbum
 * removes the folder tree and the matching entry in the recent-files menu, showing a wait cursor
 * meanwhile.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.OpenAlbumDialog;
import com.gallarel.framework.Builder;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class DeleteAlbumAction extends ApplicationAction
{
  public DeleteAlbumAction()
  {
    this(Res.get("Item_DeleteAlbum"));
  }

  public DeleteAlbumAction(String pName)
  {
    super (pName);
  }

  public int doAction()
  { 
    JFrame parent = Builder.mainDialog.getFrame();
    OpenAlbumDialog chooser = new OpenAlbumDialog(parent, 
                                          Res.get("DeleteAlbum"), 
                                          Prefs.getInstance().currDir, 
                                          Res.get("DeleteAlbum"),
                                          Res.get("dialog.delete.header.description"));
    chooser.setVisible(true);
    if (chooser.succeeded())
    {
      File file = new File(chooser.getFileName());
      // The project file is expected inside the album folder, named after the folder plus
      // project_ext. For example, folder "Trip" gives "Trip/Trip" followed by that extension.
      File proj = new File(file, file.getName() + Res.get("project_ext"));
      // We cannot delete a project that is loaded into the editor.
      if (proj.equals(Builder.mainDialog.getCommander().projectFile))
      {
        // The chooser is disposed on this path too, before the return.
        JOptionPane.showMessageDialog(parent, Res.get("MsgDeleteWhileOpen"),
                                      "", JOptionPane.WARNING_MESSAGE);
        chooser.dispose();
        return 0;
      }

      // If neither case holds, the method falls through to dispose the chooser without any
      // message.
      if (( proj.exists() && proj.isFile()) || // bundle
          (!proj.exists() && file.canWrite())) // not a bundle
      {
        String projName = file.getName();

        // The bundle extension is stripped so the confirmation shows the plain album name.
        if (projName.endsWith(Res.get("supported.bundle_ext")))
          projName = FileUtils.getFileNameExtensionRemoved(projName);

        int result = JOptionPane.showConfirmDialog(parent, 
                                        Utility.buildString(Res.get("MsgVerifyDelete"), projName),
                                        "", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION)
        {
          logger.info("Delete Album: " + proj.getName());
          deleteAlbum(file);
        }
      }
    }
    chooser.dispose();
    return 0;
  }
  
  public void deleteAlbum(File file)
  {
    JFrame parent = Builder.mainDialog.getFrame();
    JMenu pMenu = Builder.mainDialog.getRecentMenu();
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // The folder's contents are removed first, then file.delete removes the folder itself.
    FileUtils.deleteDirectoryStructure(file);
    file.delete();
    String fileName = file.getName();
    // The name is stripped the same way as in doAction so it can match the recent-menu item text.
    if (fileName.endsWith(Res.get("supported.bundle_ext")))
      fileName = FileUtils.getFileNameExtensionRemoved(fileName);

    // remove from File menu
    int n = pMenu.getMenuComponentCount();
    // The menu is scanned from the end, and only the first match found that way is removed because
    // of the break.
    for (int i = n-1; i >= 0; i--)
    {
      Component c = pMenu.getMenuComponent(i);
      if (c instanceof JMenuItem)
        if (((JMenuItem) c).getText().equals(fileName))
        {
          logger.debug("Removing \"" + fileName + "\" from File menu.");
          pMenu.remove(c);
          break;
        }
    }

    parent.setCursor(Cursor.getDefaultCursor());
  }

}
