package com.gallarel.framework;

import com.gallarel.dlog.CategoryProperties;
import com.gallarel.dlog.CropImageDialog;
import com.gallarel.dlog.PageProperties;
import com.gallarel.dlog.StyleDialog;
import com.gallarel.dlog.TemplateImageDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.ui.AboutBox;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.RubberBand;
import com.gallarel.model.Category;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.printing.PrintWorker;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

/**
 * AppCommander is a class that contains many commands of {@link MainDialog} and other
 * control panels that build or control the {@link Project}. This class facilitates the
 * bridge between the hierarchy objects that make up the {@link Project} and the user
 * interface to edit those objects.
 */
abstract public class AppCommander implements RunProcess {

    protected MainDialog app;
    public File projectFile;
    private File newProjectFile;
    public Project project;
    protected ProjectUtils projUtils;
    private RubberBand rubberBand;
    // Holds a list of PageObjects copied for paste
    public List<PageObject> clip = new ArrayList<>();
    // Flag to signify the project as unsaved changes have occurred
    public boolean projectDirty;
    // This is set to true if Play->Export was executed so content items can do any special processing
    boolean videoExport = false;
    public static Logger logger = Logger.getLogger(AppCommander.class);


    /**
     * Constructor: provides access to {@link MainDialog} from anywhere.
     * 
     * @param treeDialog instance of MainDialog
     */
    public AppCommander(MainDialog treeDialog) {
        this.app = treeDialog;
        rubberBand = new RubberBand(app.getCanvas());
        projectDirty = false;
        ((AppFrame) treeDialog).addProjectListener(new ProjectListener() {

            // The listener reads the project field when the event arrives, so that field must
            // already hold the new project before NEW is fired.
            public void projectAction(ProjectEvent e) {
                switch (e.getEvent()) {
                    case OPENED:
                        PrintWorker.setNewProject(true);
                        break;
                    case NEW:
                        PrintWorker.setNewProject(true);
                        // With this feature on, a new album is flagged as temporary until its
                        // first save, and it is marked dirty right away so the save prompt
                        // appears.
                        if (FeatureMap.getInstance().get("ProjectIsTemporaryUntilSave")) {
                            project.setPropertyValueBoolean("newProject", Boolean.TRUE);
                        }
                        app.setProjectDirty();
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Launch the about dialog box.
     */
    public void doAboutBuilder() {
        AboutBox aboutBox = null;
        Window[] winds = app.getFrame().getOwnedWindows();
        // A visible About box already owned by the frame is reused rather than opening a second
        // one.
        for (Window wind : winds) {
            if (wind instanceof AboutBox) {
                if (wind.isVisible()) {
                    aboutBox = (AboutBox) wind;
                }
            }
        }
        if (aboutBox == null) {
            aboutBox = app.getDialogManager().getAboutBox();
        }
        // The dialog manager may return null, in which case nothing is shown.
        if (aboutBox != null) {
            aboutBox.setVisible(true);
        }
    }

    /**
     * Implement the "New Album" menu selection.
     */
    public boolean doNewProject(String projName, String projPath)
            throws Exception {
        boolean created = false;
        // The current album is closed first; if the user cancels that, no new project is created
        // and false is returned.
        if (ActionFactory.getAction(CloseAlbumAction.class).doAction() == JOptionPane.CANCEL_OPTION) {
            return created; // abort on a cancel here
        }
        app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Boolean useProjectBundle = Utility.isMacOS()
                && FeatureMap.getInstance().get("ProjectBundleExtensions");
        new File(projPath).mkdirs();
        project = ProjectUtils.createEmptyProject();
        project.setName(FileUtils.getFileNameExtensionRemoved(projName));
        app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        projUtils = project.projUtils;
        String name = FileUtils.getFileNameExtensionRemoved(projName);
        String bndlExt = "";
        // On macOS with bundle extensions on, the bundle extension is appended unless the name
        // already ends with it. For name N, bundle extension B and project extension P, the folder
        // is projPath/NB and the file is projPath/NB/NBP.
        if (useProjectBundle && !name.endsWith(Res.get("supported.bundle_ext"))) {
            bndlExt = Res.get("supported.bundle_ext");
        }
        File projFileLoc = new File(projPath, name + bndlExt);    // location of the album bundle
        projectFile = new File(projFileLoc, name + bndlExt + Res.get("project_ext"));
        project.setProjectFileName(projectFile.getAbsolutePath());
        project.setPropertyValue("title", project.getName());
        app.getFrame().setTitle(getTitle());  // change project title

        // Create the root of the project tree
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ProjTreeNode(project));
        // Selection is suppressed while the tree is built so that buildSubTree does not select
        // each node as it is added. It is turned back on before row 1, the first section, is
        // selected.
        app.getProjTree().setSelectNewNodes(false);    // suppress normal tree select action
        app.getProjTree().setRoot(root);   // create root node
        buildSubTree(project, null); // build the Project tree 
        app.getProjTree().setSelectNewNodes(true);
        app.getProjTree().getJTree().expandRow(0);
        app.getProjTree().getJTree().setSelectionRow(1);
        // These lines assume createEmptyProject always yields a project whose first subcomponent
        // is a Category.
        app.getPageTable().setParentComponent((ProjectComponent) project.getSubComponents().get(0));

        app.getFillGauge().setGaugeProject(project, projectFile);   // display new project
        ActionFactory.getAction(SaveAlbumAction.class).doAction();  // auto save new project
        created = true;
        Category category = (Category) project.getSubComponents().get(0);
        category.setPropertyValueInt("pageTransition", 1);

        // reorder menu item in the Recent files list
        Prefs.getInstance().addProperty_Reorder("Recent", projectFile.getPath());
        // regenerate the File menu
        app.getFileMenu().removeAll();
        app.addFileMenuItems();
        // display the new project file name
        app.getStatusArea().setText(FileUtils.getFileNameExtensionRemoved(projectFile.getName()));
        // load all the fonts available
        Utility.getFonts();
        app.getFrame().setCursor(Cursor.getDefaultCursor());
        return created;
    }

    /**
     * Edit the properties of the given Category in the tree
     * @param node
     */
    public void doCategoryProperties(DefaultMutableTreeNode node) {
        if (node == null) {
            return;   // invalid tree node
        }
        // A node that cannot have children is a page, so its parent section is edited instead.
        if (!node.getAllowsChildren()) // make sure this is a Category
        {
            node = ((DefaultMutableTreeNode) node.getParent()); // use its parent
        }
        app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ProjTreeNode nodeInfo = (ProjTreeNode) node.getUserObject();
        Category cat = (Category) nodeInfo.getNodeComponent();
        CategoryProperties dlog = new CategoryProperties(app.getFrame(), cat);
        dlog.setLocationRelativeTo(app.getFrame());
        
        // The cursor is reset before the modal dialog opens; setVisible blocks until it closes,
        // and only then is success read.
        app.getFrame().setCursor(Cursor.getDefaultCursor());
        dlog.setVisible(true);

        if (dlog.success) {
            projectDirty = true;
            cat.setName(dlog.getCompName());
            dlog.saveCategoryData(cat);
            TreePath path = new TreePath(node.getPath());
            // This will update the change in name
            ((JTree) app.getProjTree()).getModel().valueForPathChanged(path, nodeInfo);
            app.setProjectDirty();
        }
    }


    /**
     * Edit properties of the current page
     */
    public void doPageProperties() {
        // A null rendering means no page is shown, and nothing happens.
        Page page = (Page) app.getCanvas().getCurrentRendering();
        if (page != null) {
            PageProperties dlog = new PageProperties(app.getFrame(), project, page);
            dlog.setLocationRelativeTo(app.getFrame());
            app.getFrame().setCursor(Cursor.getDefaultCursor());
            dlog.setVisible(true);
            if (dlog.success) {
                app.setProjectDirty();
                page.setName(dlog.getCompName());
                dlog.savePageProperties(page);
                app.getAlbumEditPanel().setStateForPage(page);
            }
            // The dialog is disposed and the page repainted whether or not the edit was accepted.
            dlog.dispose();
            app.getCanvas().render(page);  // repaint the page
        }
    }


    /***
     * Do the delete of the selected item in the project tree.
     *
     */
    public void doDeleteOrig() {
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo != null) {
            ProjectComponent p = nodeInfo.getNodeComponent();
            // The parent is read after deletion, so the deleted component must still keep its
            // parent reference.
            if (deleteFromTree(p)) {
                ProjectComponent parent = p.getParent();
                DefaultMutableTreeNode node = app.getProjTree().getTreeNode(parent);
                app.getProjTree().getJTree().setSelectionPath(new TreePath(node.getPath()));
            }
        }
    }

    /**
     * Delete the set of {@link ProjectComponent} items selected in the tree. If you
     * attempt to delete all the items of a level, a condition is signaled
     */
    public void doDelete() {
        ProjTreeNode[] nodeInfo = app.getProjTree().getSelectedNodes();
        // This assumes at least one node is selected; an empty array would fail on index 0.
        ProjectComponent p = nodeInfo[0].getNodeComponent();
        // Only the first selected node's parent is checked. If it is a top-level section and the
        // selection covers every section, deleting is refused outright.
        if ((p.getParent() == project) && (project.getSubComponents().size() == nodeInfo.length)) { 
            if (nodeInfo.length == 1) {
                JOptionPane.showMessageDialog(app.getFrame(), Utility.buildString(Res.get("CantDeleteLastSection"), p.getName()));
            }
            else {
                JOptionPane.showMessageDialog(app.getFrame(), Res.get("CantDeleteAllSections"));
            }
        }
        else {
            String str = Res.get("DeleteAllPages");  // Confirm the deletion of all pages for a section
            Object[] options = {Res.get("OK"), Res.get("Cancel")};
            // showOptionDialog returns the index of the chosen option, so "OK" at index 0 equals
            // YES_OPTION (0), while Cancel (1) or closing the dialog (-1) deletes nothing. Cancel
            // is the default button.
            int result = JOptionPane.showOptionDialog(app.getFrame(),
            str, Res.get("Warning"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
            null, options, options[1]);
            if (result == JOptionPane.YES_OPTION) {
                for (ProjTreeNode treeNode : nodeInfo) {
                    if (treeNode != null) {
                        p = treeNode.getNodeComponent();
                        // This is re-checked for each node because the section count shrinks as
                        // deletions happen. With three sections and two selected, both can go; the
                        // last remaining section is always kept.
                        if ((p.getParent() == project) && ((project.getSubComponents().size() == 1))) {
                            JOptionPane.showMessageDialog(app.getFrame(), "The section \"" + p.getName() + "\" cannot be deleted because it's the only section remaining.");
                        } else {
                            deleteFromTree(p);
                        }
                    }
                }
                // p is the last node processed, so after the loop the selection moves to that
                // node's parent.
                ProjectComponent parent = p.getParent();
                DefaultMutableTreeNode node = app.getProjTree().getTreeNode(parent);
                app.getProjTree().getJTree().setSelectionPath(new TreePath(node.getPath()));
            }
        }
    }

    /**
     * Add a text object that is pasted from another location
     *
     */
    public void addPastedText(File file) {
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo == null) {
            return;
        }
        ProjectComponent page = nodeInfo.getNodeComponent();
        // if a category is selected, add the object to its slide show page
        if (page instanceof Category) {
            page = app.getCanvas().getSlideShowPage((Category) page);
        }
        if (page == null) {
            return;
        }
        TextObject tObj = new TextObject(page);
        // The 400x200 box is centred horizontally. For example, a canvas 1200 wide gives x = (1200
        // - 400) / 2 = 400.
        int x = (ProjectDefines.CanvasWidth - 400) / 2;    // center the text box on page
        int y = 200;
        tObj.setBoundary(new Rectangle(x, y, 400, 200));
        String fileName = file.getName();               // keep only file name
        tObj.setPropertyValue("fileName", fileName);      // record file name
        // The object is added to the page before init, so an init failure is reported but the
        // object stays on the page and its undo is still posted.
        page.addPageObject(tObj);
        try {
            tObj.init(app.getCanvas());
        } catch (Exception t) {
            ErrorHandler.handleError(t, "Error loading image to display in pasted text object.");
        }
        app.getCanvas().setSelectedObject(tObj);   // select the object
        app.setToolbarsForSelection();
        UndoableEdit add = new Undo_AddEdit(page, tObj);
        app.getUndoSupport().postEdit(add);
        projectDirty = true;
        page.redraw = true;
        app.getCanvas().render(page);
    }


    /**
     * Edit the text in the text object
     * @param tObj text object
     */
    public void doEditTextObject(TextObject tObj) {
        boolean bEditTextOnCanvas = FeatureMap.getInstance().get("EditTextOnCanvas");
        // With on-canvas editing on, no dialog opens; an object already being edited is left as
        // is.
        if (bEditTextOnCanvas) {
            if (!tObj.isEditing()) {
                tObj.editOnCanvas(true);
            }
        } else {
            app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            tObj.prepareObjectFileForEdit();
            String docName = tObj.getPropertyValue("fileName");
            boolean selected = tObj.isSelected();    // is the object now selected
            StyleDialog style;
            if (docName != null) {
                style = app.getDialogManager().getStyleDialog(app.getFrame(), docName, project);
            } else {
                style = app.getDialogManager().getStyleDialog(app.getFrame(), project);
            }
            app.getFrame().setCursor(Cursor.getDefaultCursor());
            style.setLocationRelativeTo(app.getFrame());
            style.setEditorBackground(tObj);
            style.setVisible(true);
            // The dialog can clear the object's selection, so the selection state taken before
            // opening it is restored.
            if (selected) {
                tObj.setSelected(true);    // reselect if was
            }
            app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (style.success) {
                style.writeTextDocument(tObj);  // write file to objects folder
                // A text object without a document gets the newly written file name. Its init flag
                // is then cleared, so the next render resizes and repositions it.
                if (docName == null) {
                    String fileName = new File(style.getFileName()).getName();   // keep only file name
                    tObj.setPropertyValue("fileName", fileName);      // record file name
                    tObj.setPropertyValueBoolean("templateobj", true);
                    // this will cause the render to resize and reposition the object
                    tObj.setInitFlag(false);
                    try {
                        tObj.init(app.getCanvas());
                    } catch (Exception t) {
                        ErrorHandler.handleError(t, "Error initializing text object. Could not load image to display.");
                    }
                } else {
                    tObj.modified = true;
                }
                // The page is taken from the tree selection, not from the text object's parent; a
                // selected section is mapped to its slide show page.
                ProjectComponent page = app.getProjTree().getSelectedNode().getNodeComponent();
                if (page != null) {
                    if (page instanceof Category) {
                        page = app.getCanvas().getSlideShowPage((Category) page);
                    }
                    app.setProjectDirty();
                    page.redraw = true;
                    app.getCanvas().render(page);
                }
                app.setToolbarsForSelection();   // pick up any attribute changes
            }
            app.getFrame().setCursor(Cursor.getDefaultCursor());
            style.dispose();   // clean up
        }
    }

    /**
     * Add a pasted audio file to the page and set as the background sound.
     * 
     * @param file audio file
     */
    public void addPastedAudio(File file) {
        ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
        // An existing background sound is replaced only if the user confirms.
        if (page.getPropertyValue("backgroundSound") != null) {
            int opt = JOptionPane.showConfirmDialog(app.getFrame(),
                    Utility.buildString(Res.get("ReplaceSoundMsg"), file.getName()),
                    "",
                    JOptionPane.YES_NO_OPTION);
            if (opt != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The audio is copied into the project object folder under a generated name that keeps the
        // extension. The generated name is stored as the sound, and the original name is kept for
        // display.
        File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
                FileUtils.getExtension(file.getName())));
        FileUtils.copyFile(file, localFile);
        String name = localFile.getName();

        page.setPropertyValue("backgroundSound", name);
        page.setPropertyValue("backgroundSoundName", file.getName());
        // A pasted background sound always loops.
        page.setPropertyValueBoolean("loop", true);
        app.setProjectDirty();
        updateMusicPanel();
    }

    /**
     * Paste an Image object onto the selected page
     *
     * @param file image file
     */
    public void addPastedImage(File file) {
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo == null) {
            return;
        }
        ProjectComponent page = nodeInfo.getNodeComponent();
        // if a category is selected, add the object to its slide show page
        if (page instanceof Category) {
            page = app.getCanvas().getSlideShowPage((Category) page);
        }
        if (page == null) {
            return;
        }
        ImageObject iObj = new ImageObject(page);
        // first set an arbitrary size for the object
        iObj.setBoundary(new Rectangle(0, 0, ProjectDefines.CanvasWidth, 600));
        iObj.setPropertyValue("fileName", file.getName());
        // Set the Hi Res image width and height if the original image is available
        try {
            Dimension dim = ImageToolKit.getImageSize(file.getAbsolutePath());
            if (dim != null) {
                iObj.setPropertyValueInt("hires_Width", dim.width);
                iObj.setPropertyValueInt("hires_Height", dim.height);
            }
        } catch (Exception e) {
            // the size is optional here
        }
        iObj.setBestFit();
        // add a drop shadow if has been set as a default preference item
        String str = Prefs.getInstance().getProperty("defaultShadows");
        // Boolean.valueOf is true only for "true", ignoring case, so a missing or other value adds
        // no shadow.
        if (str != null && Boolean.valueOf(str).booleanValue()) {
            addDropShadow(iObj);
        }
        page.addPageObject(iObj);
        try {
            iObj.init(app.getCanvas());
        } catch (Exception t) {
            ErrorHandler.handleError(t, "An error was encountered pasting the image object on the page.");
        }
        app.getCanvas().setSelectedObject(iObj);   // select the object
        app.setToolbarsForSelection();
        UndoableEdit add = new Undo_AddEdit(page, iObj);
        app.getUndoSupport().postEdit(add);
        projectDirty = true;
        page.redraw = true;
        app.getCanvas().render(page);
    }


    /**
     * Edit the image object. Chooses a photo if the object has none, otherwise opens the crop dialog.
     *
     * @param iObj ImageObject
     */
    public void doEditImageObject(ImageObject iObj) {
        // This is called for its side effect of locating the Hi Res file; the result is ignored.
        iObj.imageFileExists();    // this will check for an existing Hi Res file
        if (iObj.getPropertyValue("fileName") == null) {
            AddImageAction addImage = (AddImageAction) ActionFactory.getAction(AddImageAction.class);
            // open File dialog box with a filter for images
            File origFile = addImage.choosePhoto();
            if (origFile != null) {
                // Check size of photo and notify user if smaller than frame
                if (!addImage.checkImageSize(origFile.getPath(), iObj.getBoundary())) {
                    String msg = MessageFormat.format(Res.get("AddImageAction.smallSize.msg"), origFile.getName());
                    MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(app.getFrame(), msg,
                            Res.get("AddImageAction.smallSize.msg.title"), "SmallPhotoAddKey", true, 450);
                    // Cancelling the small-photo warning returns before any change or undo entry
                    // is made.
                    if (!mBox.ok) {
                        return;
                    }
                }
                // this can take awhile if the image is large, so display wait cursor
                app.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The undo edit records null as the prior value of each property the photo will
                // set, since the object had no file. It is posted before the copy, so it exists
                // even if the copy fails.
                Undo_PropertyEdit undo = new Undo_PropertyEdit(iObj, "Add Photo", "fileName", null);
                undo.addElement("originalFile", null);
                undo.addElement("hiresFileName", null);
                undo.addElement("hires_Width", null);
                undo.addElement("hires_Height", null);
                Builder.mainDialog.getUndo().postEdit(undo);
                String filePath = origFile.getAbsolutePath();
                // don't remember locations inside the iPhoto library as the image folder
                if (!filePath.contains("iPhoto Library")) {
                    Prefs.getInstance().imageDir = filePath;
                }
                // create a working name for the image
                File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
                        FileUtils.getExtension(filePath)));
                Dimension dim = null;
                String filename = null;
                try {
                    filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                    dim = ImageToolKit.getImageSize(origFile.getAbsolutePath());  // get dimensions of the base image
                    iObj.copyHiresFile(origFile);
                } catch (Exception t) {
                    ErrorHandler.handleError(t, "An error was encountered while copying the image to the " +
                            Res.get("Common.project") + " object folder.");
                }
                // A null filename means the copy failed, so no properties change and no dialog is
                // shown.
                if (filename != null) {
                    iObj.setPropertyValue("fileName", filename);
                    iObj.setPropertyValue("originalFile", filePath);
                    if (dim != null) {
                        iObj.setPropertyValueInt("hires_Width", dim.width);
                        iObj.setPropertyValueInt("hires_Height", dim.height);
                    }
                    // save this for the TemplateImageDialog
                    Rectangle r = iObj.getBoundary();
                    try {
                        iObj.init(app.getCanvas());
                    } catch (Exception t) {
                        ErrorHandler.handleError(t, "Unable to initialize the image object.");
                    }
                    app.getFrame().setCursor(Cursor.getDefaultCursor());

                    TemplateImageDialog imageDialog = new TemplateImageDialog(app.getFrame(), iObj, r);
                    imageDialog.setLocationRelativeTo(app.getFrame());
                    imageDialog.setVisible(true);
                    if (imageDialog.success) { // success
                        iObj.setPropertyValueBoolean("templateobj", true);
                        String str = Prefs.getInstance().getProperty("defaultShadows");
                        if (str != null && Boolean.valueOf(str).booleanValue()) {
                            addDropShadow(iObj);
                        }
                        projectDirty = true;
                        iObj.getParentComponent().redraw = true;
                        iObj.setInitFlag(false);
                    }
                    imageDialog.cleanUp();
                    imageDialog.dispose();
                }
                // The image-added event is fired with the chosen file's folder and image filter
                // whether or not the copy succeeded.
                UsableFileFilter filter = new UsableFileFilter(Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa"));
                ((AppFrame)app).fireProjectEvent(ProjectEvent.EVENT.IMAGE_ADDED, origFile.getParentFile().getAbsolutePath(), filter);
            }
        }
        else {
            CropImageDialog cid = new CropImageDialog(app.getFrame());
            try {
                cid.setImageObject(iObj);
                cid.setVisible(true);     // this is a modal dialog that will return here
            } catch (Exception t) {
                ErrorHandler.handleError(t, "An error was encountered while trying to open the crop window. The operation cannot continue.");
                return;
            }
            // if dialog is not cancelled, mark the object's page for redraw and the project as modified
            if (cid.accept) {
                iObj.getParentComponent().redraw = true;
                projectDirty = true;
            }
        }
        iObj.setSelected(true);    // select the object
        app.getAlbumEditPanel().selectPageObject(iObj);
        app.getCanvas().render();
        app.getFrame().setCursor(Cursor.getDefaultCursor());
    }
}
