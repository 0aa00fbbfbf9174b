package com.gallarel.framework;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.EditTextArtAction;
import com.gallarel.ui.actions.RenameAlbumAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.actions.TextScaleAction;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.ui.undo.Undo_Lock;
import com.gallarel.util.ChangeObjectData;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;
import com.gallarel.util.VersionStringComparator;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.jdom.JDOMException;

/**
 * Abstract base class for commands in the app - includes core project-based
 * commands.
 */
public abstract class AppCommander implements RunProcess {
    protected MainDialog app;

    /** Current Project */
    public File projectFile;
    public Project project;
    protected ProjectUtils projUtils;

    /** Whether the project does need to be saved */
    public boolean projectDirty;

    public static Logger logger = Logger.getLogger(AppCommander.class);

    /**
     * Open Project File.
     */
    public boolean openProject(File file) {
        boolean isChanged = false;

        // Any visible window owned by the main frame blocks opening. The user is told to close it,
        // and false is returned.
        app.closeStartingPoints();
        Window[] winds = app.getFrame().getOwnedWindows();
        if (winds != null) {
            for (Window wind : winds) {
                if (wind.isShowing()) {
                    JOptionPane.showMessageDialog(wind, Res.get("CloseDlgsMsg"), "", JOptionPane.INFORMATION_MESSAGE);
                    return isChanged;
                }
            }
        }

        // A bundle folder was chosen; open the project file inside it.
        if (file.isDirectory() && file.getName().endsWith(Res.get("supported.bundle_ext"))) {
            // When a bundle folder was chosen, the project file inside it is opened. If no file is
            // found, nothing is opened.
            file = ProjectUtils.getProjectPath(file);
            if (file == null || !file.exists()) {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("NoProjectFolderWarn"), Res.get("AppName"),
                        JOptionPane.ERROR_MESSAGE);
                return isChanged;
            }
        }
        else if (!file.getName().contains(Res.get("supported.bundle_ext"))) {
            /*
             * Project has no Objects directory: don't allow the project to be
             * opened; inform the user the project is corrupt.
             */
            File parent = file.getParentFile();
            File objsF = new File(parent, Res.get("Objects_low"));
            // A plain project file needs an Objects folder beside it. It is also refused if it
            // sits directly in the Projects folder.
            if (!objsF.exists() || parent.getName().equals(Res.get("ProjectsDir"))) {
                String parentName = FileUtils.getFileNameExtensionRemoved(file.getName());
                String msg = Res.format("OpenProjectNoObjects", Res.get("AppName"), Res
                        .get("Common.project"), file.getName(), parentName, Res.get("ContactTechSupport"));
                JOptionPane.showMessageDialog(app.getFrame(), msg, "", JOptionPane.INFORMATION_MESSAGE);
                return isChanged;
            }

            // Opening is refused only when the folder is neither readable nor writable. Having
            // either access is enough to continue.
            if (!parent.canRead() && !parent.canWrite()) {
                /*
                 * Don't allow user to open the project if they have neither read
                 * nor write access to the enclosing "Projects" folder.
                 */
                String msg = Res.format("OpenProjectNoAccess", Res.get("AppName"), Res.get("Common.project"),
                        Res.get("ProjectsDir"), Res.get("ContactTechSupport"));
                JOptionPane.showMessageDialog(app.getFrame(), msg, "", JOptionPane.INFORMATION_MESSAGE);
                return isChanged;
            }

            Boolean useProjectBundle = (Utility.isMacOS() && (Boolean) FeatureMap.getInstance().get(
                    "ProjectBundleExtensions"));
            if (useProjectBundle) {
                RenameAlbumAction action = (RenameAlbumAction) ActionFactory.getAction(RenameAlbumAction.class);
                // On macOS with bundle extensions enabled, the project is renamed to its folder
                // name plus the bundle extension. If the rename returns null, the original file is
                // kept.
                File renamedF = action.renameAlbumFiles(file, file.getParentFile().getName()
                        + Res.get("supported.bundle_ext"));
                if (renamedF != null) {
                    file = renamedF;
                }
            }
        }
        else if (file.isFile()) {
            // Ensure project folder and file names are the same.
            String pName = file.getParentFile().getName();
            String fName = FileUtils.getFileNameExtensionRemoved(file.getName());
            // The folder name must equal the file name without its extension.
            if (!pName.equals(fName)) {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("NoProjectFolderWarn"), Res.get("AppName"),
                        JOptionPane.ERROR_MESSAGE);
                return isChanged;
            }
        }

        // Reopening the file that is already open drops the current project's "newProject"
        // property before that project is closed.
        if (file.equals(projectFile)) {
            project.removeProperty("newProject");
        }

        // Close any open project first, before opening another one.
        int closeResult = 0;
        if (projectFile != null) {
            closeResult = ActionFactory.getAction(CloseAlbumAction.class).doAction();
        }

        // Cancelling the close of the current project aborts the whole open. closeResult stays 0
        // when no project is open, so that case always proceeds.
        if (closeResult != JOptionPane.CANCEL_OPTION) {
            app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A read-only file only produces a warning; opening continues.
            if (file.exists() && !file.canWrite()) {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("ProjFileLocked"), MessageFormat.format(Res
                        .get("PBErrorTitle"), Res.get("AppName")), JOptionPane.PLAIN_MESSAGE);
            }

            // Check if project was crashed, moved and saved. If so, give the user
            // the option to restore it.
            File crashFile = new File(file.getParentFile(), "_tmp");
            // A crash copy is a file with the same name inside a "_tmp" folder next to the project
            // file. The user can keep it or delete it.
            if (crashFile.exists()) {
                crashFile = new File(crashFile, file.getName());
                if (crashFile.exists()) {
                    logger.debug("Project crash file exists!");
                    JLabel msg = new JLabel(Utility.format(Res.get("OpeningUnsavedProject"), file.getParentFile()
                            .getName(), Res.get("AppName")));
                    msg.setPreferredSize(new Dimension(480, 100));
                    String[] options = {
                            Res.get("Keep"), Res.get("Discard")
                    };
                    int opt = JOptionPane.showOptionDialog(app.getFrame(), msg, file.getParentFile().getName(),
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if (opt == JOptionPane.YES_OPTION) {
                        // 'Keep' unsaved version.
                        File saved = new File(file.getAbsolutePath());
                        // Keeping the crash copy moves the saved file aside first, replacing any
                        // earlier one: "Album.ext" becomes "_Album.ext". Then the crash copy takes
                        // the saved name. If the first rename fails, neither file is moved.
                        File alternate = new File(saved.getParentFile(), "_" + saved.getName());
                        if (alternate.exists()) {
                            alternate.delete();
                        }
                        if (file.renameTo(alternate)) {
                            if (crashFile.renameTo(saved)) {
                                file = saved;
                            }
                        }
                    }
                    else {
                        // 'Discard' unsaved version. Simply delete the crash file.
                        crashFile.delete();
                    }
                }
            }

            boolean openSuccess = true;
            try {
                this.projectFile = file;
                project = ProjectUtils.createProjectFromZipFile(projectFile);
                // A project carrying the "MBLite" property stops here and the method returns
                // false. No tree, canvas, ruler or OPENED event is set up for it.
                String secretFlag = (String) project.getPropertyValue("MBLite");
                if (secretFlag != null) {
                    return isChanged;
                }
                // Cleared before the size setup and conversion steps, so the auto-save below
                // reacts only to changes made while opening.
                projectDirty = false;
                projUtils = project.projUtils;
                if (!projUtils.checkMainProjectFolderExists()) {
                    JOptionPane.showMessageDialog(app.getFrame(), Res.get("NoProjectFolderWarn"), Res
                            .get("MainWindowName"), JOptionPane.ERROR_MESSAGE);
                    doMiniClose();
                    return isChanged;
                }

                // Set the size of the project based on the properties.
                boolean showConvertMsg = setupProjectSize();

                app.getPageTable().getJList().setFixedCellWidth(PageTable.PageCellWidth);

                // Set the project's title.
                project.setName((String) project.getPropertyValue("title"));

                DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ProjTreeNode(project));
                // New nodes are not auto-selected while the tree is rebuilt; selection is turned
                // back on afterwards.
                app.getProjTree().setSelectNewNodes(false);
                app.getProjTree().clear();
                app.getProjTree().setRoot(root);
                buildSubTree(project, null);
                app.getProjTree().setSelectNewNodes(true);
                app.getProjTree().getJTree().expandRow(0);
                isChanged = true;

                app.getCanvas().cleanUp();
                app.getCanvas().resetCanvas();

                ZoomCanvasAction zoomAction = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
                String zoom = Prefs.getInstance().getProperty("CanvasZoomPercent");
                if (zoom != null) {
                    Action action = zoomAction.getComboBox().getAction();
                    // The combo box's action is detached while the saved zoom is selected.
                    // Selecting an item would otherwise fire that action, and it is reattached
                    // afterwards.
                    zoomAction.getComboBox().setAction(null);
                    zoomAction.getComboBox().setSelectedItem(zoom);
                    zoomAction.getComboBox().setAction(action);
                }
                else {
                    zoomAction.resetZoom();
                }

                // Reset page number and ruler guides
                Page.resetPage();
                // The first sub-component is rendered and used for the page table. A project with
                // no sub-components throws here and is reported by the generic handler below.
                ProjectComponent p = (ProjectComponent) project.getSubComponents().get(0);

                setupPageTable(p);

                Ruler oldR = app.getRuler(0);
                if (oldR != null) {
                    oldR.setRulerLength(ProjectDefines.CanvasWidth);
                    oldR.clearGuides();

                    String hGuides = project.getPropertyValue("projectGuidesH");

                    if (null != hGuides) {
                        // Each guide entry is parsed as an integer. A non-numeric entry throws
                        // NumberFormatException, which marks the open as failed.
                        String[] hGuidesArray = Utility.toArray(hGuides);

                        for (String hGuidesArray1 : hGuidesArray) {
                            oldR.addPageGuide(Integer.valueOf(hGuidesArray1));
                        }
                    }
                }

                oldR = app.getRuler(1);
                if (oldR != null) {
                    // The vertical ruler uses a fixed length of 600, while the horizontal one
                    // follows ProjectDefines.CanvasWidth.
                    oldR.setRulerLength(600);
                    oldR.clearGuides();

                    String vGuides = project.getPropertyValue("projectGuidesV");

                    if (null != vGuides) {
                        String[] vGuidesArray = Utility.toArray(vGuides);

                        for (String vGuidesArray1 : vGuidesArray) {
                            oldR.addPageGuide(Integer.valueOf(vGuidesArray1));
                        }
                    }
                }

                // Reset undo/redo.
                app.getUndoManager().discardAllEdits();
                app.getCanvas().render(p);
                app.refreshUndoRedo();
                // Row 1 is the first node below the project root.
                app.getProjTree().getJTree().setSelectionRow(1);
                app.setCommandStates();

                app.getFrame().requestFocus();
                app.getAlbumEditPanel().setStateForPage(app.getCanvas().getCurrentRendering());

                if (!app.isCanvasMaximized()) {
                    app.selectFrameForSelectedPage();
                }

                // set Recent menu (general))
                Prefs.getInstance().addProperty_Reorder("Recent", file.getPath());
                app.getFileMenu().removeAll();
                app.addFileMenuItems();

                // set window title
                app.getFrame().setTitle(getTitle());

                app.getFillGauge().setGaugeProject(project, projectFile);
                app.getFillGauge().setPopMenu(project);

                // Save now if the project was changed while opening and no
                // conversion message will be shown.
                if (projectDirty && !showConvertMsg) {
                    ActionFactory.getAction(SaveAlbumAction.class).doAction();
                }

                VersionStringComparator vc = new VersionStringComparator();
                // The message is shown only when the project's version sorts before the builder
                // version. It is queued on the event thread, and the project becomes dirty only
                // after the dialog is dismissed.
                if (showConvertMsg && vc.compare((String) project.getPropertyValue("version"), Res.get("BuilderVersion")) < 0) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String msg = MessageFormat.format(Res.get("ConvertAlbumMsg"), Res.get("AppName"));
                            JXLabel label = Utility.getWrappedLabel(msg, Utility.isMacOS() ? 400 : 350);
                            JOptionPane.showMessageDialog(app.getCanvas(), label, Res.get("AppName"),
                                    JOptionPane.INFORMATION_MESSAGE);
                            projectDirty = true;
                            app.setCommandStates();
                        }
                    });
                }
            }
            catch (JDOMException e) {
                openSuccess = false;
                Throwable t = e.getCause();
                // An EOFException cause is shown as the generic open-error message. Any other
                // cause is reported itself, and the exception is reported only when it has no
                // cause.
                if (t instanceof EOFException) {
                    ErrorHandler.handleError(Res.get("ProjectOpenError"), app.getFrame());
                }
                else if (t != null) {
                    ErrorHandler.handleError(e.getCause(), app.getFrame());
                }
                else {
                    ErrorHandler.handleError(e, app.getFrame());
                }
            }
            catch (Exception e) {
                openSuccess = false;
                ErrorHandler.handleError(e, app.getFrame());
            }

            if (openSuccess) {
                // The opened file is copied into a "Restore" folder under the project's main
                // folder.
                String backupFolder = projUtils.getProjectMainFolder() + File.separator
                        + "Restore";
                if (backupFolder != null) {
                    FileUtils.createOpenBackupOfProjectFile(projectFile, backupFolder);
                }
                ((AppFrame) this.app).fireProjectEvent(ProjectEvent.EVENT.OPENED);
            }

            app.getFrame().setCursor(Cursor.getDefaultCursor());
        }

        // Runs whether or not the open went ahead.
        Utility.getFonts();

        return isChanged;
    }

    /**
     * Sets the project's output size and returns whether the conversion message should be shown.
     */
    protected boolean setupProjectSize() {
        boolean showConvertMsg = false;

        // Set the size of the project based on the properties.
        int w = 3300;
        int h = 2550;
        if (project.getPropertyValue("maxOutputWidth") != null) {
            w = project.getPropertyValueInt("maxOutputWidth");
            h = project.getPropertyValueInt("maxOutputHeight");

            // A stored size of 2550 x 3300 is passed to convertProjectPages. The size is then read
            // again because the conversion may rewrite it.
            if (w == 2550 && h == 3300) {
                showConvertMsg = convertProjectPages();
                w = project.getPropertyValueInt("maxOutputWidth");
                h = project.getPropertyValueInt("maxOutputHeight");
            }
        }
        else {
            // Without stored size properties, the size comes from the "square" or "portrait"
            // flags, defaulting to 3300 x 2550. It is written back to the project, and the
            // conversion message is requested.
            if (project.getPropertyValueBoolean("square")) {
                w = 3600;
                h = 3600;
            }
            else if (project.getPropertyValueBoolean("portrait")) {
                w = 2550;
                h = 3300;
            }

            project.setPropertyValueInt("maxOutputWidth", w);
            project.setPropertyValueInt("maxOutputHeight", h);
            showConvertMsg = true;
        }

        ProjectDefines.setMaxOutputSize(w, h);

        // Text sizes are rescaled only when the size was newly assigned or a conversion asked for
        // the message, unless the "DisableFontScaling" feature is on.
        if (showConvertMsg && !(Boolean) FeatureMap.getInstance().get("DisableFontScaling")) {
            // Scale the font objects based on new project size
            TextScaleAction action = (TextScaleAction) ActionFactory.getAction(TextScaleAction.class);
            action.scaleAllTextObjectFontSizes(project);
        }

        String typeName = (String) project.getPropertyValue("projectType");
        // A project with no type becomes CUSTOM, which also requests the conversion message.
        if (typeName == null) {
            project.setPropertyValue("projectType", ProjectDefines.ProjectType.CUSTOM.toString());
            showConvertMsg = true;
        }
        return showConvertMsg;
    }

    /**
     * Converts the project's pages; returns whether the conversion message
     * should be shown. Does nothing by default.
     */
    protected boolean convertProjectPages() {
        return false;
    }

    /**
     * Adds only Category components to the tree, recursing into each one. A null node is passed
     * through to buildNode for the top level.
     */
    public void buildSubTree(ProjectComponent pComp, DefaultMutableTreeNode node) {
        final List<ProjectComponent> list = pComp.getSubComponents();
        for (final Iterator<ProjectComponent> i = list.iterator(); i.hasNext();) {
            final ProjectComponent subComp = i.next();
            final ProjTreeNode newNode = new ProjTreeNode(subComp);
            if (subComp instanceof Category) {
                final DefaultMutableTreeNode subNode = app.getProjTree().buildNode(node, newNode, true);
                buildSubTree(subComp, subNode);
            }
        }
    }

    public void deleteSelectedObject() {
        this.app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The project is marked dirty only if the canvas reports that something was deleted.
        if (this.app.getCanvas().deleteSelectedObjects()) {
            this.projectDirty = true;
        }
        this.app.setToolbarsForSelection();
        this.app.getFrame().setCursor(Cursor.getDefaultCursor());
        this.app.getCanvas().setCursor(Cursor.getDefaultCursor());
    }

    public void doLockSelectedObjects() {
        final List<PageObject> objs = app.getCanvas().getSelectedObjects();
        if (!objs.isEmpty()) {
            final CompoundEdit multiUndo = new CompoundEdit();
            // Each selected object gets its own lock edit inside one compound edit, so a single
            // undo unlocks them all. Selected objects are also deselected. The project is marked
            // dirty even when nothing was selected.
            for (int i = objs.size() - 1; i >= 0; i--) {
                final PageObject obj = objs.get(i);
                multiUndo.addEdit(new Undo_Lock(obj));
                obj.setSelected(false);
                obj.setLocked(true);
            }
            multiUndo.end();
            this.app.getUndo().postEdit(multiUndo);
        }
        this.projectDirty = true;
        this.app.setToolbarsForSelection();
        this.app.getCanvas().render();
    }

    public void doUnlockAllObjects() {
        final ProjectComponent page = this.app.getCanvas().getCurrentRendering();
        if (page != null) {
            final List<PageObject> list = page.getPageObjects();
            if (list != null) {
                final CompoundEdit multiUndo = new CompoundEdit();
                for (final Iterator<PageObject> i = list.iterator(); i.hasNext();) {
                    final PageObject obj = i.next();
                    // Every object on the current page is unlocked, but only those that were
                    // locked get an undo entry. The compound edit is posted even when it is empty.
                    if (obj.isLocked()) {
                        multiUndo.addEdit(new Undo_Lock(obj));
                    }
                    obj.setLocked(false);
                }
                multiUndo.end();
                this.app.getUndo().postEdit(multiUndo);
            }
        }
        this.projectDirty = true;
    }

    public void doUngroupAllObjects() {
        recursiveUngroup(getProject());
        this.app.setCommandStates();
        JOptionPane.showMessageDialog(app.getFrame(), "Everything's ungrouped!");
    }

    private void recursiveUngroup(ProjectComponent pc) {
        // Ungroups every child, and descends only into Category children.
        for (ProjectComponent child : pc.getSubComponents()) {
            doUngroupAllGroups(child);
            if (child instanceof Category) {
                recursiveUngroup(child);
            }
        }
    }

    /**
     * Removes at most one group per pass, then rescans and calls itself again until no GroupObject
     * is left on the component. The page-object list is never changed while it is being iterated.
     */
    private void doUngroupAllGroups(ProjectComponent pc) {
        if (pc != null) {
            List<PageObject> list = pc.getPageObjects();
            if (list != null) {
                Iterator<PageObject> i = list.iterator();
                boolean removedGroup = false;
                while (!removedGroup && i.hasNext()) {
                    PageObject obj = i.next();
                    if (obj instanceof GroupObject) {
                        GroupObject group = (GroupObject) obj;
                        List<PageObject> gList = group.getGroupObjects();
                        // Loops over an array snapshot so that removeFromGroup can change gList
                        // without breaking the loop.
                        Object[] objs = gList.toArray();
                        for (Object obj1 : objs) {
                            group.removeFromGroup((PageObject) obj1);
                        }
                        gList.clear();
                        group.clean();
                        int index = pc.getPageObjects().indexOf(group);
                        pc.removePageObject(index);
                        removedGroup = true;
                        projectDirty = true;
                    }
                }
                list = pc.getPageObjects();
                i = list.iterator();
                boolean stillHasGroup = false;
                while (!stillHasGroup && i.hasNext()) {
                    PageObject obj = i.next();
                    if (obj instanceof GroupObject) {
                        stillHasGroup = true;
                    }
                }
                if (stillHasGroup) {
                    doUngroupAllGroups(pc);
                }
            }
        }
    }

    /**
     * Perform edit on the single PageObject that is currently selected; don't do anything if no
     * objects selected.
     */
    public void doEditSelectedObj() {
        final List<PageObject> list = app.getCanvas().getSelectedObjects();
        // Editing happens only when exactly one object is selected.
        if (list != null && !list.isEmpty() && list.size() == 1) {
            doEditObj(list.get(0));
        }
    }

    /**
     * Perform edit on a PageObject; if its a Spanner type of object, edit its link source object.
     * Always executes on the AWT event thread.
     */
    public void doEditObj(final PageObject objX) {
        if (objX != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PageObject obj = objX;

                    // A spanner is edited through its linked object, unless that link is missing
                    // or is a text or paint object.
                    if (obj instanceof SpannerObject) {
                        final PageObject link = ((SpannerObject) obj).getLinkedObject();
                        if (link != null && !(link instanceof TextObject) && !(link instanceof PaintObject)) {
                            obj = link;
                        }
                    }
                    // The order of these tests decides which editor wins for an object that
                    // matches more than one type. Objects that match none are ignored.
                    if (obj instanceof TextArtObject) {
                        EditTextArtAction editTextArt = (EditTextArtAction) ActionFactory
                                .getAction(EditTextArtAction.class);
                        editTextArt.doAction((TextArtObject) obj);
                    }
                    else if (obj instanceof TextObject) {
                        doEditTextObject((TextObject) obj);
                    }
                    else if (obj instanceof ImageObject) {
                        doEditImageObject((ImageObject) obj);
                    }
                    else if (obj instanceof LinkObject) {
                        doEditLinkObject((LinkObject) obj);
                    }
                    else if (obj instanceof ShapeObject) {
                        doEditShapeObject((ShapeObject) obj);
                    }
                    else if (obj instanceof EmbellishObject) {
                        doEditEmbellishObject((EmbellishObject) obj);
                    }
                    else if (obj instanceof StampObject) {
                        doEditStampObject((StampObject) obj);
                    }
                    else if (obj instanceof CalendarObject) {
                        doEditCalendar((CalendarObject) obj);
                    }
                    else if (obj instanceof PaintObject) {
                        doEditPaintObject((PaintObject) obj);
                    }
                }
            });
        }
    }

    /**
     * Nudge the selection by one pixel in the indicated direction, with snap to grid off.
     * @return always false
     */
    public boolean doNudgeSelection(int code) {
        // Never set to true, so the method always returns false.
        boolean hasObj = false;
        int delta = 1;
        int x = 0;
        int y = 0;
        // Any other key code leaves both offsets at 0.
        switch (code) {
            case KeyEvent.VK_LEFT:
                x = -delta;
                break;
            case KeyEvent.VK_RIGHT:
                x = delta;
                break;
            case KeyEvent.VK_UP:
                y = -delta;
                break;
            case KeyEvent.VK_DOWN:
                y = delta;
                break;
        }
        // The Rectangle carries only the x/y offset; its size stays 0.
        final Rectangle r = new Rectangle(x, y, 0, 0);
        // snapToGrid is a static flag shared by all canvases. It is saved and restored around the
        // move so that the nudge is exactly one pixel.
        final boolean snap = ProjectCanvas.snapToGrid;
        ProjectCanvas.snapToGrid = false;
        this.app.getCanvas().update(null, new ChangeObjectData(r, ChangeObjectData.Action.MOVE));

        ProjectCanvas.snapToGrid = snap;
        return hasObj;
    }

}
