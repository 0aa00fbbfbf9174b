/*
 * Saves the open project to its project file and keeps the window, rulers, clip and undo history
 * in step with the save. doAction checks that no preview is open, that enough disk space is free
 * and that the folder is writable; for a project flagged newProject it asks for a name and
 * location and renames or moves the project before saving. It records ruler guides as project
 * properties, backs up an existing file, writes the zip and clears the dirty flag, then deletes
 * unused object files and the temporary copy, drops clip entries whose files are gone and warns
 * about size limits. moveToNewLocation copies the project folder, repoints the project and
 * commander at the new file, saves again through this action and removes the old folder.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.NameAlbumDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class SaveAlbumAction extends ApplicationAction {

    @InjectedResource(key = "TB_save")
    private ImageIcon largeIcon;
    @InjectedResource(key = "TB_savePressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key = "TB_saveRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key = "MB_save")
    private ImageIcon smallIcon;

    /**
     * Uses the localised Save label as the action name.
     */
    public SaveAlbumAction() {
        this(Res.get("Item_Save"));
    }

    public SaveAlbumAction(String pName) {
        super(pName);

        injectResources();

        // Pairs the platform's menu shortcut modifier with S, so the accelerator follows the
        // platform's convention.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask, false);
        putValue(Action.ACCELERATOR_KEY, stroke);

        putValue(Action.SHORT_DESCRIPTION, Res.get("TT_saveProject"));

        putValue(Action.LARGE_ICON_KEY, largeIcon);
        putValue(Action.SMALL_ICON, smallIcon);

        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
    }

    private void injectResources() {
        // Fills the four icon fields from the images resource set before the constructor registers
        // them.
        ResourceInjector.get("images").inject(new Object[]{this});
    }

    @Override
    public int doAction() {
        // Does nothing when the inherited repeatKeyEvent flag is set; the method then returns 0.
        if (!repeatKeyEvent) {
            MainDialog app = Builder.mainDialog;
            AppCommander commander = Builder.mainDialog.getCommander();
            // No save while a preview is open.
            if (app.isPreviewOpen()) {
                return 0;
            }

            long freeMB;
            long freeDriveSpace;

            // A project that has never been written has no file yet, so its parent folder is
            // measured instead.
            if (commander.projectFile.exists()) {
                freeDriveSpace = FileUtils.getDiskFreeSpace(commander.projectFile);
            } else {
                freeDriveSpace = FileUtils.getDiskFreeSpace(commander.projectFile.getParentFile());
            }
            // The value from getDiskFreeSpace divided by 1024 must reach 500, otherwise a warning
            // is shown and the save is abandoned.
            freeMB = freeDriveSpace / 1024;

            //Make sure there is at least 500 MB available
            if (freeMB < 500) {
                String noFreeSpace = MessageFormat.format(Res.get("NoFreeSpaceWarning"), Res.get("AppName"));
                JOptionPane.showMessageDialog(null, noFreeSpace);
                return 0;
            }

            // The project's folder must be writable; otherwise the save stops with a message.
            if (commander.projectFile.getParentFile().canWrite() == false) {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("ProjFileLocked"), MessageFormat.format(Res.get("PBErrorTitle"), Res.get("AppName")), JOptionPane.PLAIN_MESSAGE);
                return 0;
            }
            // Clears the selection and updates the toolbars before saving.
            app.getCanvas().setSelectedObject(null);
            app.setToolbarsForSelection();
            // Stamps the project with the running builder's version and drops the MBLite property,
            // so both changes are written with this save.
            commander.project.setPropertyValue("version", Res.get("BuilderVersion"));
            //Clear any MBLite property
            commander.project.removeProperty("MBLite");

            // For a new project the current folder name and its parent path are offered as
            // defaults; cancelling the dialog returns 2 without saving.
            if (commander.project.getPropertyValueBoolean("newProject")) {
                File projectFile = commander.projectFile.getAbsoluteFile();
                String name = projectFile.getParentFile().getName();
                String path = projectFile.getParentFile().getParentFile().getAbsolutePath();
                NameAlbumDialog nameDlog = new NameAlbumDialog(app.getFrame(), path, name);

                nameDlog.setLocationRelativeTo(app.getFrame());
                nameDlog.setVisible(true);
                if (!nameDlog.success) {
                    nameDlog.dispose();
                    return 2;
                }
                String newName = nameDlog.getProjectName();
                String newPath = nameDlog.getProjectLocation();

                //If the new name or path is the same as the old, do nothing (go with existing project name and path)
                if (name.compareToIgnoreCase(newName) != 0 || path.compareToIgnoreCase(newPath) != 0) {
                    // Comparisons ignore case, so a change only in letter case counts as
                    // unchanged: Trip versus trip at the same path keeps the existing name and
                    // path. Same path means rename only, same name means move only, and when both
                    // change the project is moved first and then renamed at the new location.
                    if (path.compareToIgnoreCase(newPath) == 0) {
                        //new name - rename old name to new name
                        RenameAlbumAction action = (RenameAlbumAction) ActionFactory.getAction(RenameAlbumAction.class);
                        action.renameAlbum(newName);
                    } else if (name.compareToIgnoreCase(newName) == 0) {
                        //New location (same name) - move to new location
                        moveToNewLocation(newPath);
                    } else {
                        //new name and location - move to new location
                        moveToNewLocation(newPath);
                        RenameAlbumAction action = (RenameAlbumAction) ActionFactory.getAction(RenameAlbumAction.class);
                        action.renameAlbum(newName);
                    }
                    //then save
                    commander.project.setPropertyValue("title", newName);
                }

                nameDlog.dispose();

            }
            // Cleared on every save, so the naming dialog appears only on the first save of a new
            // project.
            commander.project.removeProperty("newProject");

            ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
            if (nodeInfo != null) {
                ProjectComponent p = nodeInfo.getNodeComponent();

                // A pending redraw flag on the selected tree node marks all its subcomponents for
                // redraw and is then cleared, before the changed page images are redrawn.
                if (p.redraw) {
                    p.setAllSubComponentsToRedraw();
                    p.redraw = false;
                }
            }
            app.getPageTable().redrawAllChangedPageImages(commander.project);

            Ruler ruler = app.getRuler(SwingConstants.HORIZONTAL);
            if (ruler != null) {
                // Guide positions are joined with commas, e.g. {40, 120} becomes "40,120". An
                // empty or null array removes projectGuidesH; with no ruler the property is left
                // as it was.
                int[] hGuidesArray = ruler.getPageGuides();
                if (hGuidesArray != null) {
                    StringBuilder hGuides = new StringBuilder();
                    for (int i = 0; i < hGuidesArray.length; i++) {
                        if (hGuides.length() > 0) {
                            hGuides.append(',');
                        }
                        hGuides.append(hGuidesArray[i]);
                    }
                    if (hGuides.length() > 0) {
                        commander.project.setPropertyValue("projectGuidesH", hGuides.toString());
                    } else {
                        commander.project.removeProperty("projectGuidesH");
                    }
                } else {
                    commander.project.removeProperty("projectGuidesH");
                }
            }

            ruler = app.getRuler(SwingConstants.VERTICAL);
            if (ruler != null) {
                // Same as the horizontal guides, stored under projectGuidesV.
                int[] vGuidesArray = ruler.getPageGuides();
                if (vGuidesArray != null) {
                    StringBuilder vGuides = new StringBuilder();
                    for (int i = 0; i < vGuidesArray.length; i++) {
                        if (vGuides.length() > 0) {
                            vGuides.append(',');
                        }
                        vGuides.append(vGuidesArray[i]);
                    }
                    if (vGuides.length() > 0) {
                        commander.project.setPropertyValue("projectGuidesV", vGuides.toString());
                    } else {
                        commander.project.removeProperty("projectGuidesV");
                    }
                } else {
                    commander.project.removeProperty("projectGuidesV");
                }
            }

            try {
                // The wait cursor is reset after the cleanup steps on success, or in the catch
                // block on failure.
                app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                //If project file exists then create a backup folder
                if (commander.projectFile.exists()) {
                    // An existing project file is copied into the Restore folder under the project
                    // main folder before it is overwritten.
                    String backupFolder = commander.project.projUtils.getProjectMainFolder() + File.separator + "Restore";
                    if (backupFolder != null) {
                        FileUtils.createBackupOfProjectFile(commander.projectFile, backupFolder);
                    }
                }
                // Cleared after the zip is written, so it stays set if the write throws
                // into the catch below.
                ProjectUtils.saveProjectToZipFile(commander.project, commander.projectFile, false);
                commander.projectDirty = false;

                //Delete files in object folder that aren't on any page or clip
                commander.project.projUtils.deleteUnusedPageObjectFiles(commander.clip);

                //Discard all undo's
                app.getUndoManager().discardAllEdits();
                // The undo and redo controls are refreshed to match the now-empty history.
                app.refreshUndoRedo();
                //If the temporary version of the project file exists then delete it
                String tmpPath = commander.project.projUtils.getProjectTempFolder();
                // The temporary copy carries the project file's name inside the project temp
                // folder.
                File tmpFile = new File(tmpPath, commander.projectFile.getName());
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                // Project size is recalculated after unused files are deleted, so the gauge level
                // checked below reflects the saved project.
                app.getFillGauge().calcProjectSize();
                app.getFrame().setCursor(Cursor.getDefaultCursor());
                app.saveDefaults();

                //Check for missing image files in clip
                if (commander.clip.isEmpty() == false) {
                    // Clip entries whose backing file is gone are removed. Modified text objects
                    // are looked up in the temp folder and other objects in the object folder;
                    // entries without a fileName are kept.
                    for (int i = 0; i < commander.clip.size(); i++) {
                        PageObject obj = commander.clip.get(i);
                        String fName = obj.getPropertyValue("fileName");
                        if (fName != null) {
                            File origFile;
                            if ((obj instanceof TextObject) && (obj.modified)) {
                                //get the text file
                                origFile = new File(commander.project.projUtils.getProjectTempFolder(), fName);
                            } else {
                                //get the image file
                                origFile = new File(commander.project.projUtils.getProjectObjectFolder(), fName);
                            }
                            if (!origFile.exists()) {
                                commander.clip.remove(i);
                                // Steps back after a removal so the element shifted into slot i is
                                // checked: with clip [a, b, c] and b missing, b is removed and c,
                                // now at index 1, is checked next.
                                i--;
                            }
                        }
                    }
                }
                
                //Check for the size limits
                int size = app.getFillGauge().getGaugeLevel();
                // A level strictly between the critical and restrict levels gives a warning, one
                // above the restrict level gives an error message, and a level exactly equal to
                // the restrict level shows neither.
                if (size > app.getFillGauge().getCriticalLevel() && size < app.getFillGauge().getRestrictLevel()) {
                    JOptionPane.showMessageDialog(app.getFrame(), "You have reached a critical size limit.", "Warning", JOptionPane.WARNING_MESSAGE);
                } else if (size > app.getFillGauge().getRestrictLevel()) {
                    JOptionPane.showMessageDialog(app.getFrame(), "You have reached the maximum size limit.", "Warning", JOptionPane.ERROR_MESSAGE);
                }

            } catch (Exception e) {
                // On any failure the cursor is restored and the error reported; the steps after
                // the failing one are skipped.
                app.getFrame().setCursor(Cursor.getDefaultCursor());
                ErrorHandler.handleError(e, app.getFrame());
            }

            // Command states and the canvas are refreshed whether or not the save succeeded.
            app.setCommandStates();
            app.getCanvas().render();
        }

        return 0;
    }

    /**
     * Moves the project folder under newPath, keeping its folder name, then saves there and
     * removes the old folder. Example: a project folder Trip moved to newPath D gives the folder
     * D/Trip and the file D/Trip/Trip plus the project extension.
     */
    private void moveToNewLocation(String newPath) {
        MainDialog app = Builder.mainDialog;
        AppCommander commander = Builder.mainDialog.getCommander();

        try {
            Project project = commander.getProject();
            ProjectUtils projUtils = project.projUtils;
            File projectFile = commander.projectFile;
            File oldProjFolder = projectFile.getParentFile();
            File newProjectFile = new File(newPath, projectFile.getParentFile().getName());

            newProjectFile.mkdirs();
            newProjectFile = new File(newProjectFile, newProjectFile.getName() + Res.get("project_ext"));

            // The old main folder must be read before the project is repointed, because the
            // utilities built afterwards report folders at the new location; the old utilities are
            // kept to delete old temp files later.
            String oldMainFolder = projUtils.getProjectMainFolder();
            project.setProjectFileName(newProjectFile.getAbsolutePath());
            ProjectUtils projUtilsOld = projUtils;
            project.resetProjUtils();
            projUtils = new ProjectUtils(project);
            commander.setProjectUtils(projUtils);
            String newMainFolder = projUtils.getProjectMainFolder();
            // Copies everything from the old main folder, including the old project file, which is
            // deleted just below.
            FileUtils.copyDirectoryStructure(oldMainFolder, newMainFolder);
            //delete the copied old project file from the new main folder
            File deleteMe = new File(newMainFolder, projectFile.getName());
            if (deleteMe.exists()) {
                deleteMe.delete();
            }

            projectFile = newProjectFile;
            // The commander and fill gauge are pointed at the new file, and newProject is removed
            // so the nested save below skips the naming dialog.
            commander.projectFile = projectFile;
            app.getFillGauge().setGaugeProject(project, projectFile);
            commander.project.removeProperty("newProject");

            //Now save to new location
            ActionFactory.getAction(SaveAlbumAction.class).doAction();

            //Delete old temp files
            projUtilsOld.deleteTempFiles();

            //Remove lock file in OLD project location
            File oldLockFile = new File(oldMainFolder, Res.get("ProjLockFile"));
            // The old lock file and then the old project folder are deleted only after the save at
            // the new location.
            oldLockFile.delete();

            //Delete old folder
            FileUtils.deleteDirectoryStructure(oldProjFolder);
            oldProjFolder.delete();
            app.getStatusArea().setText(newProjectFile.getName());

            // Adds the new path to the recent-files preference and rebuilds the File menu so it
            // shows the change.
            Prefs.getInstance().addProperty_Reorder("Recent", projectFile.getPath());

            app.getFileMenu().removeAll();
            app.addFileMenuItems();

            // The window title is the formatted main window name followed by the new file name
            // without its extension.
            app.getFrame().setTitle((MessageFormat.format(Res.get("MainWindowName"), Res.get("AppName"), Res.get("BuilderVersion")) + " - " + FileUtils.getFileNameExtensionRemoved(newProjectFile.getName())));


        } catch (Exception e) {
            // On failure the dirty flag is cleared so closing does not prompt to save, and the
            // project is then closed.
            ErrorHandler.handleError(e);
            JOptionPane.showMessageDialog(app.getFrame(), Res.get("SaveAsError"), Res.get("Save"), JOptionPane.INFORMATION_MESSAGE);
            // don't ask whether to save project again
            commander.projectDirty = false;
            //Close abruptly
            (ActionFactory.getAction(CloseAlbumAction.class)).doAction();
        }
    }
}
