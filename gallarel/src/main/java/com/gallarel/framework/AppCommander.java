package com.gallarel.framework;

import com.gallarel.dlog.BackupProjectDialog;
import com.gallarel.dlog.CalendarDialog;
import com.gallarel.dlog.CategoryProperties;
import com.gallarel.dlog.ChangeFontDlg;
import com.gallarel.dlog.CornerRoundingDlog;
import com.gallarel.dlog.CropImageDialog;
import com.gallarel.dlog.CustomizeToolbarDlg;
import com.gallarel.dlog.LinkEditorDialog;
import com.gallarel.dlog.PageChooserDlog;
import com.gallarel.dlog.PageProperties;
import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.dlog.RegisterDlg;
import com.gallarel.dlog.RestoreXmlDialog;
import com.gallarel.dlog.RunProcessWithWaitDialog;
import com.gallarel.dlog.SaveAsThemeDlg;
import com.gallarel.dlog.SectionSelector;
import com.gallarel.dlog.ShapeEditDialog;
import com.gallarel.dlog.ShapeEditPalette;
import com.gallarel.dlog.ShapeImageDialog;
import com.gallarel.dlog.StampMarkerDlg;
import com.gallarel.dlog.StyleDialog;
import com.gallarel.dlog.TemplateImageDialog;
import com.gallarel.dlog.VideoRateDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.ui.AboutBox;
import com.gallarel.framework.ui.AnimatedPopupPanel;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTree;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.RubberBand;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.licensing.ProductKey;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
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
import com.gallarel.model.VideoObject;
import com.gallarel.printing.PrintWorker;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.renderer.WebApp;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddGuidesAction;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.BookWizardAction;
import com.gallarel.ui.actions.CalendarWizardAction;
import com.gallarel.ui.actions.CardWizardAction;
import com.gallarel.ui.actions.CleanupNewProjectAction;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.EditTextArtAction;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.ui.actions.PreferencesAction;
import com.gallarel.ui.actions.PrintServicesAction;
import com.gallarel.ui.actions.RenameAlbumAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.actions.ShopAction;
import com.gallarel.ui.actions.TextScaleAction;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_GroupEdit;
import com.gallarel.ui.undo.Undo_Lock;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.AutoAnalyzer;
import com.gallarel.util.ChangeObjectData;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InitQuicktime;
import com.gallarel.util.LogMessage;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.NavigationUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import com.gallarel.util.VersionStringComparator;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;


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
        // A new album starts with the default navigation set, which the viewer shows.
        NavigationUtils.createNavigationDir(project, null);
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
        app.getPageTable().setParentComponent(project.getSubComponents().get(0));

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
        iObj.setBoundary(new Rectangle(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight));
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

	public void addVideoObject(Rectangle objRect, String objPath) {
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo == null)
			return;
		ProjectComponent page = nodeInfo.getNodeComponent();

		if (page instanceof Category) {
			page = app.getCanvas().getSlideShowPage((Category) page);
		}

		if (page == null || !(page instanceof Page))
			return;

		VideoObject vObj = new VideoObject(page);
		File origFile = new File(objPath);
		File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
				FileUtils.getExtension(objPath)));
		// An .mp4 source is stored under a .mov name. Only the extension changes; the generated
		// base name is kept.
		if (origFile.getName().endsWith(".mp4")) {
			String name = FileUtils.getFileNameExtensionRemoved(localFile.getName());
			localFile = new File(localFile.getParentFile(), name + ".mov");
		}
		
		// VR movies are refused before any copy or export is attempted.
		boolean isVR = QuickTimeUtils.checkForQTVR(origFile.getPath());

		if (isVR) {
			JOptionPane.showMessageDialog(app.getFrame(),
					MessageFormat.format(Res.get("MsgNoVRMovies"), Res.get("AppName")), Res
							.get("FunctionNotPermitted"),
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		float dataRate = QuickTimeUtils.getDataRate(origFile.getPath());

		// re-encoding is disabled on Mac OS with Java 1.4.1
		boolean canExport = true;
		if ((System.getProperty("os.name").startsWith("Mac"))
				&& (System.getProperty("java.version").startsWith("1.4.1"))) {
			canExport = false;
		}

		// Three routes: a pending forced export, asking the user when the data rate is above 250,
		// or a plain flatten-and-copy that keeps the caller's size. The forced-export flag is
		// cleared only after a successful export.
		if (videoExport && canExport) {
			if (!QuickTimeUtils.exportMovieFile(origFile, localFile))
				return;
			Rectangle r = QuickTimeUtils.getMovieBoundary(localFile.getPath());
			// An empty boundary from the stored movie means no object is added.
			if (r.isEmpty())
				return;

			objRect.width = (int) r.getWidth();
			objRect.height = (int) r.getHeight();
			videoExport = false;
		} else if (dataRate > 250 && canExport) {
			VideoRateDialog vrd = Builder.mainDialog.getDialogManager().getVideoRateDialog(app.getFrame(), Res.get("VideoDataRateTitle"));
			vrd.setRate(dataRate);
			vrd.setLocationRelativeTo(app.getFrame());
			vrd.setVisible(true);
			if (!vrd.success)
				return;

			if (vrd.dontCompress)
				QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);
			else {
				if (!QuickTimeUtils.exportMovieFile(origFile, localFile))
					return;
			}
			Rectangle r = QuickTimeUtils.getMovieBoundary(localFile.getPath());
			if (r.isEmpty())
				return;

			objRect.width = (int) r.getWidth();
			objRect.height = (int) r.getHeight();
		} else
			QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);

		// Shifts the object back so its right and bottom edges stay in range. Example: y=500,
		// height=100 gives y=440. An object wider than the canvas ends up with a negative x.
		if (objRect.x + objRect.width > ProjectDefines.CanvasWidth)
			objRect.x = ProjectDefines.CanvasWidth - objRect.width;

		if (objRect.y + objRect.height > 540)
			objRect.y = 540 - objRect.height;

		vObj.setBoundary(objRect);
		vObj.setPropertyValue("fileName", localFile.getName());
		vObj.setPropertyValue("originalFile", objPath);

		// The object must be on the page before init, selection and the undo edit that refers to
		// both.
		page.addPageObject(vObj);
		vObj.init(app.getCanvas());
		/* tell the canvas */
		app.getCanvas().setSelectedObject(vObj);

		UndoableEdit add = new Undo_AddEdit(page, vObj);
		app.getUndoSupport().postEdit(add);
		projectDirty = true;

		// force a redraw on the ProjectComponent
		page.redraw = true;

		// refresh the Slide from the ProjectComponent
		app.getCanvas().render(page);

		fixMovieSizeProblem();
	}

	public void doEditLinkObject(LinkObject lObj) {
		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		LinkEditorDialog linkEditor = app.getDialogManager().getLinkEditorDialog(app.getFrame(), project, 5);
		linkEditor.setLinkObject(lObj);
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		linkEditor.setLocationRelativeTo(app.getFrame());
		linkEditor.setVisible(true);

		if (linkEditor.success) {
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Posted before the dialog's data is written into lObj.
			Builder.mainDialog.getUndo().postEdit(new Undo_ModifyEdit(lObj));
			linkEditor.saveAndCopyLinkData(lObj);
			app.getAlbumEditPanel().selectPageObject(lObj);
			app.setProjectDirty();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
	}

	public void doEditCalendar(CalendarObject cObj) {
		JFrame frame = Builder.mainDialog.getFrame();
		CalendarDialog dialog = app.getDialogManager().getCalendarDialog(frame, cObj);
		ProjectCanvas canvas = Builder.mainDialog.getCanvas();

		GraphicsConfiguration gc = frame.getGraphicsConfiguration();
		Rectangle screenBounds = gc.getBounds();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

		int dialogW = dialog.getPreferredSize().width;
		int dialogH = dialog.getPreferredSize().height;

		Rectangle objBounds = cObj.getBoundary();
		// On a right-hand page the boundary is shifted by the canvas offset plus one canvas width
		// before scaling to screen pixels.
		if (canvas.isRightHandPage()) {
			objBounds.x += canvas.getOffsetX();
			objBounds.x += ProjectDefines.CanvasWidth;
		}
		objBounds = canvas.scaleScreenRect(objBounds);

		/* place the dialog to the right of the object, kept on screen */
		int canvasX = canvas.getLocationOnScreen().x;
		int canvasY = canvas.getLocationOnScreen().y;
		// Places the dialog 15 pixels right of the object. Example: screen width 1280, dialog 300,
		// x=1100 overflows, so x becomes 980 minus the right inset.
		int x = canvasX + objBounds.x + objBounds.width + 15;
		int y = canvasY + objBounds.y;

		if (x + dialogW > screenBounds.x + screenBounds.width)
			x = screenBounds.x + screenBounds.width - dialogW - screenInsets.right;

		if (y + dialogH > screenBounds.y + screenBounds.height)
			y = screenBounds.y + screenBounds.height - dialogH - screenInsets.bottom;

		dialog.setLocation(x, y);
		dialog.setVisible(true);

		// Runs whether or not the dialog was confirmed, so the calendar is always redrawn.
		cObj.setInitFlag(false);
		cObj.getParentComponent().redraw = true;
		Builder.mainDialog.getCanvas().render();
	}

	public void doEditPaintObject(PaintObject pObj) {
		pObj.editOnCanvas(!pObj.isEditing());
	}

	/**
	 * Dispatch order matters: an id means linked text, then a non-tiled image fill, then a line
	 * with SVG path data, and the palette otherwise.
	 */
	public void doEditShapeObject(ShapeObject sObj) {
		/* shapes with an id carry linked text */
		if (sObj.getPropertyValue("id") != null) {
			TextObject tObj = sObj.getLinkedTextObject();
			if (tObj != null) {
				String filename = tObj.getPropertyValue("fileName");
				tObj.prepareObjectFileForEdit();

				StyleDialog dlog = app.getDialogManager().getStyleDialog(app.getFrame(), filename, project);
				if (sObj instanceof LineObject)
					dlog.hideAlignmentPanel(true);
				dlog.setLocationRelativeTo(app.getCanvas());
				dlog.setEditorBackground(tObj);
				dlog.setVisible(true);

				if (dlog.success) {
					dlog.writeTextDocument(tObj);
					tObj.modified = true;
					tObj.setInitFlag(false);
					sObj.setInitFlag(false);
					try {
						tObj.init(app.getCanvas());
					} catch (Exception e) {
						// a failed init leaves the text object as it was
					}
				}

				// The page is marked dirty and re-rendered even when the style dialog is
				// cancelled.
				ProjectComponent page = tObj.getParentComponent();
				app.setProjectDirty();
				page.redraw = true;
				app.getCanvas().render(page);
				app.setToolbarsForSelection();
				dlog.dispose();
			}
			return;
		}

		/* image filled shape */
		String fileName = sObj.getPropertyValue("fileName");
		if (fileName != null && !sObj.getPropertyValueBoolean("tileFill")) {
			File iFile = new File(projUtils.getProjectObjectFolder(), fileName);
			// A missing image file opens no dialog at all.
			if (!iFile.exists())
				return;

			ShapeImageDialog dialog = new ShapeImageDialog(app.getFrame(), sObj);
			dialog.setLocationRelativeTo(app.getFrame());
			dialog.setVisible(true);
			if (dialog.success) {
				dialog.saveImageSettings();
				projectDirty = true;
				sObj.getParentComponent().redraw = true;
				app.getCanvas().render();
			}
			dialog.dispose();
			return;
		}

		if (sObj instanceof LineObject && sObj.getPropertyValue("svgPathData") != null) {
			ShapeEditDialog dlg = new ShapeEditDialog(sObj);
			dlg.setLocationRelativeTo(app.getCanvas());
			dlg.setVisible(true);
			dlg.dispose();
		} else
			doEditObjectRectAndStuff(sObj);
	}

	public void doEditStampObject(StampObject sObj) {
		// The resource string decides between the palette and the marker dialog.
		if (Res.get("StampObs").equals("Imprints")) {
			doEditObjectRectAndStuff(sObj);
		} else {
			StampMarkerDlg dialog = new StampMarkerDlg(app.getFrame(), sObj);
			dialog.setLocationRelativeTo(app.getFrame());
			dialog.setVisible(true);
			if (dialog.success) {
				dialog.saveStampImage();
				projectDirty = true;
				sObj.getParentComponent().redraw = true;
				app.getCanvas().render();
			}
			dialog.dispose();
		}
	}

	public void doEditEmbellishObject(EmbellishObject eObj) {
		doEditObjectRectAndStuff(eObj);
	}

	/**
	 * A null argument falls back to the canvas selection. A spanner is edited through its linked
	 * object.
	 */
	public void doEditObjectRectAndStuff(PageObject obj) {
		if (obj == null)
			obj = app.getCanvas().getSelectedObject();
		if (obj == null)
			return;

		if (obj instanceof SpannerObject)
			obj = ((SpannerObject) obj).getLinkedObject();

		/* scroll the object into view if it is not visible */
		ProjectCanvas canvas = app.getCanvas();
		JViewport viewport = canvas.getViewport();
		if (viewport != null) {
			Rectangle canvasRect = canvas.getBounds();
			Rectangle objRect = obj.getBoundary();
			objRect = canvas.scaleScreenRect(objRect);
			Point pt = objRect.getLocation();
			Rectangle viewRect = viewport.getViewRect();

			// Scroll ranges are clamped to 0 when the view is larger than the canvas.
			int scrollHeight = canvasRect.height - viewRect.height;
			scrollHeight = scrollHeight < 0 ? 0 : scrollHeight;
			int scrollWidth = canvasRect.width - viewRect.width;
			scrollWidth = scrollWidth < 0 ? 0 : scrollWidth;

			// Scrolls only when the object is wholly out of view. Example: view 800 wide, object
			// 200 wide at x=1500 gives x=1200, then limited to scrollWidth if it would overrun.
			if (!viewRect.intersects(objRect)) {
				int x = pt.x;
				if (objRect.width < viewRect.width) {
					x = objRect.x - (viewRect.width - objRect.width) / 2;
					if (x + objRect.width > scrollWidth)
						x = scrollWidth;
				}

				int y = pt.y;
				if (objRect.height < viewRect.height) {
					y = objRect.y - (viewRect.height - objRect.height) / 2;
					if (y + objRect.height > scrollHeight)
						y = scrollHeight;
				}
				logger.debug("object y: " + y);

				x = x < 0 ? 0 : x;
				y = y < 0 ? 0 : y;
				viewport.setViewPosition(new Point(x, y));
			}
		}

		// The palette is shown only for objects it supports.
		ShapeEditPalette dlg = new ShapeEditPalette(app.getFrame(), obj);
		if (dlg.isSupported())
			dlg.setVisible(true);
	}

	public void updateMusicPanel() {
		app.getAlbumEditPanel().setStateForPage(app.getCanvas().getCurrentRendering());
		app.getMusicPanel().update();
	}

	/**
	 * Always returns false; quitting happens on a thread. A dirty project first asks to save, a
	 * clean one exits directly.
	 */
	public boolean doThreadedSafeQuit() {
		if (projectDirty) {
			// Strips the project extension, then a bundle extension if one remains.
			String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
			if (projName.endsWith(Res.get("supported.bundle_ext"))) {
				projName = FileUtils.getFileNameExtensionRemoved(projName);
			}
			ConfirmQuitThread confirm = new ConfirmQuitThread(app, projName, Res.get("SaveString"));
			confirm.start();
		} else {
			ExitThread exitThread = new ExitThread();
			exitThread.start();
		}
		return false;
	}

	public Thread getExitThread(boolean systemexit) {

		return new ExitThread(systemexit);

	}

	/**
	 * Shutdown order: defaults, temp files, new-project cleanup, hide frame, StarBurn unregister
	 * on Windows, QuickTime close, then exit. With callSystemExit false the JVM keeps running.
	 */
	protected class ExitThread extends Thread {
		boolean callSystemExit = true;

		public ExitThread() {
		}

		public ExitThread(boolean pCallSystemExit) {
			callSystemExit = pCallSystemExit;

		}

		@Override
		public void run() {

			/* save defaults */
			app.saveDefaults();

			/* get rid of project stuff */
			if (project != null)
				project.projUtils.deleteTempFiles();

			ActionFactory.getAction(CleanupNewProjectAction.class).doAction();

			/* close down the window */
			app.getFrame().setVisible(false);

			if (FeatureMap.getInstance().get("EnableStarBurn") && Utility.isWindowsOS()) {
				try {
					JStarBurnBurnerGrabber.unregister();
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}

			if (FeatureMap.getInstance().get("LoadQT"))
				InitQuicktime.closeQuicktime();

			/* set cursor to a watch */
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			/* bye, bye! */
			if (callSystemExit)
				System.exit(0);
		}
	}

	/**
	 * Requires a non-null project. All project references are dropped and the project is marked
	 * clean.
	 */
	private void doMiniClose() {
		app.getFillGauge().setGaugeLevel(0);
		project.clean();
		project = null;
		projectFile = null;
		projUtils = null;
		projectDirty = false;
		MemoryUtil.gc();
		app.getFrame().setCursor(Cursor.getDefaultCursor());

	}
	
public boolean doSaveAs()
	{
		boolean rValue = false;
		
		// The free-space value divided by 1024 must be at least 500, or the save is refused before
		// any dialog.
		long freeDriveSpace = FileUtils.getDiskFreeSpace(projectFile);
		long freeMB = freeDriveSpace/1024;
		/* do we have enough room? */
		if(freeMB < 500)
		{
			String noFreeSpace = MessageFormat.format(Res.get("NoFreeSpace"), Res.get("AppName"));
			JOptionPane.showMessageDialog(null, noFreeSpace);
			return rValue;
		}
		
		String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		if (projName.endsWith(Res.get("supported.bundle_ext"))) {
			projName = FileUtils.getFileNameExtensionRemoved(projName);
		}
		int result = JOptionPane.showConfirmDialog(app.getFrame(), 
				Res.get("SaveAsMsg"), projName, JOptionPane.YES_NO_CANCEL_OPTION);
		// Only YES (0) continues; No and Cancel both return false.
		if(result != JOptionPane.YES_OPTION)
			return rValue;
	
		String bndlExt = "";
		if (Utility.isMacOS()) {
			if (FeatureMap.getInstance().get("ProjectBundleExtensions")) {
				bndlExt = Res.get("supported.bundle_ext");
			}
		}

		String defaultSaveAsDir = Prefs.getInstance().saveAsDir;
		// The suggested name is the current name plus "_2".
		String newFileName = projName + "_2";

		FileDialog fileDialog = new FileDialog((Frame) null, "", FileDialog.SAVE);
		fileDialog.setDirectory(defaultSaveAsDir);
		fileDialog.setFile(newFileName);
		fileDialog.setFilenameFilter(new UsableFileFilter(Res.get("proj_nodot_ext"), Res
				.get("ProjFileDesc")));

		boolean tryAgain = true;
		newProjectFile = null;
		// Each rejected choice reopens the file dialog. Cancelling the dialog returns false.
		while (tryAgain) {
			tryAgain = false;
			newProjectFile = null;
			fileDialog.setVisible(true);
			String filename = fileDialog.getFile();
			String dir = fileDialog.getDirectory();
			if ((dir != null) && (filename != null)) {
				newProjectFile = new File(dir, filename);
			}

			if (newProjectFile == null)
				return rValue;
			
			/* prevent Save As into an existing project dir */
			if ((new File(newProjectFile.getParentFile(), "objects")).exists()) {
				JOptionPane.showMessageDialog(app.getFrame(), Res
						.get("CantSaveToProjDir"), Res.get("Warning"),
						JOptionPane.ERROR_MESSAGE);
				tryAgain = true;
				continue;
			}
			
		String newProjectName = FileUtils.getFileNameExtensionRemoved(newProjectFile.getAbsolutePath());
			if (newProjectName.endsWith(Res.get("supported.bundle_ext"))) {
				newProjectName = FileUtils.getFileNameExtensionRemoved(newProjectName);
			}

			// The project becomes a folder named after the choice, plus the bundle extension on
			// Mac when enabled. The project file inside takes the folder's name plus the project
			// extension. Example: choosing "Trip" gives Trip/Trip plus the project extension.
			newProjectFile = new File(newProjectName + bndlExt);
			newProjectFile.mkdirs();
			newProjectFile = new File(newProjectFile, newProjectFile.getName()
					+ Res.get("project_ext"));

			if (!FileUtils.getExtension(newProjectFile.getName()).equalsIgnoreCase(
					Res.get("project_ext"))) {
				newProjectFile = new File(newProjectFile.getAbsolutePath() + Res.get("project_ext"));
			}

			if (!newProjectFile.getParentFile().canWrite()) {
				ErrorHandler.handleError(Res.get("LockedLocation"), app.getFrame());
				tryAgain = true;
				continue;
			}

			// The current file's name is refused outright. Otherwise No reopens the dialog, Cancel
			// aborts, and Yes overwrites.
			if (newProjectFile.exists()) {
				if (this.projectFile.getName().equalsIgnoreCase(newProjectFile.getName())) {
					JOptionPane.showMessageDialog(app.getFrame(), Res
							.get("CantSaveSameFile"), Res.get("Warning"),
							JOptionPane.ERROR_MESSAGE);
					tryAgain = true;
					continue;
				}

				String msg = Utility.formatRes("ProjectExists", newProjectFile.getName());
				result = JOptionPane.showConfirmDialog(app.getFrame(), msg, 
						Res.get("Warning"), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (result == JOptionPane.CANCEL_OPTION)
					return rValue;
				if (result == JOptionPane.NO_OPTION)
					tryAgain = true;
			}

		} // end tryAgain loop

		// The chosen directory is still readable after dispose and is remembered for the next Save
		// As.
		fileDialog.dispose();
		/* save that Save As dir for later */
		Prefs.getInstance().saveAsDir = fileDialog.getDirectory();
		
		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// This object is passed as the RunProcess, so runThisProcess carries out the save while
		// the wait dialog shows.
		RunProcessWithWaitDialog rpwwd = new RunProcessWithWaitDialog(this, Res
				.get("SavingMsg"), Res.get("Save"));
		rpwwd.doProcessWithDialog();

		rValue = true;
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		app.getCanvas().render();
		return rValue;
	}

	@Override
	public void runThisProcess() {
		runSaveAsProcess();

	}

	////////////////////////////////////////////////////////////////////////
	private void runSaveAsProcess()
	{
		try
		{
			// Read before the file name changes, because the main folder is derived from the
			// project file name.
			String oldMainFolder = projUtils.getProjectMainFolder();

			project.setProjectFileName(newProjectFile.getAbsolutePath());

			// The old utilities are kept so their temp files can be deleted after the new save
			// succeeds.
			ProjectUtils projUtilsOld = projUtils;
			project.resetProjUtils();
			projUtils = new ProjectUtils(project);

			String newMainFolder = projUtils.getProjectMainFolder();

			FileUtils.copyDirectoryStructure(oldMainFolder, newMainFolder);

			// Handle delete of old project file
			File deleteMe = new File(newMainFolder, projectFile.getName());
			// The copy brought the old project file along under its old name; only the new file
			// should remain.
			if (deleteMe.exists())
				deleteMe.delete();

			// The successful save-as complete.
			// Set the locations of new file names.
			// And do a regular Save.
			projectFile = newProjectFile;
			app.getFillGauge().setGaugeProject(project, projectFile);
			ActionFactory.getAction(SaveAlbumAction.class).doAction();

			// Don't need the temp files anymore.
			projUtilsOld.deleteTempFiles();

			File oldLockFile = new File(oldMainFolder, Res.get("ProjLockFile"));
			oldLockFile.delete();

			// Everything went fine.
			// Set status line, recent file, and tree:
			app.getStatusArea().setText(newProjectFile.getName());
			Prefs.getInstance().addProperty_Reorder("Recent", projectFile.getPath());

			app.getFileMenu().removeAll();
			app.addFileMenuItems();
			app.getFrame().setTitle(getTitle());

		} // end of try
		catch (Exception e)
		{
			ErrorHandler.handleError(e);
			JOptionPane.showMessageDialog(app.getFrame(), Res.get("SaveAsError"), Res.get("Save"), JOptionPane.INFORMATION_MESSAGE);
			// Cleared so the close that follows does not treat the half-moved project as unsaved.
			projectDirty = false;
			ActionFactory.getAction(CloseAlbumAction.class).doAction();
		}
	}

	/////////////////////////////////////////////////////////
	public void doSaveAsTheme()
	{
		if (projectDirty)
		{
			// YES saves first and NO goes on with the saved state. Any other result, such as
			// closing the dialog, aborts.
			int save = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveAsThemeSaveMsg"), projectFile.getName(),
				JOptionPane.YES_NO_OPTION);
			if (save == JOptionPane.YES_OPTION)
			{
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
			}
			else if (save != JOptionPane.NO_OPTION)
			{
				return;
			}
		}

		String themeFolder = Prefs.getInstance().exportTemplates;

		// Open save dialog
		String newFileName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		HashMap<String, Object> themeMap = new HashMap<String, Object>();
		SaveAsThemeDlg saveAsThemeDlg = new SaveAsThemeDlg(app.getFrame(), newFileName, themeFolder, true);
		saveAsThemeDlg.setVisible(true);
		if (saveAsThemeDlg.OPTION == JOptionPane.OK_OPTION)
		{
			themeMap.put("themeFile", saveAsThemeDlg.getThemeFile());
			themeMap.put("exportFolder", saveAsThemeDlg.getExportFolder());
			themeMap.put("projectType", saveAsThemeDlg.getThemeType());
			themeMap.put("placeholderImage", saveAsThemeDlg.getPlaceholderImage());
			themeMap.put("themeInstructions", saveAsThemeDlg.getInstructions());

			// Save project path to Recent
			String oldProjPath = project.getProjectFileName();

			Prefs.getInstance().exportTemplates = saveAsThemeDlg.getExportFolder().getPath();

			// Call the SaveAsThemeProcess
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			RunProcessWithWaitDialog rpwwd = new RunProcessWithWaitDialog(new SaveAsThemeProcess(themeMap),
				Res.get("SavingThemeMsg"), Res.get("Save"));
			rpwwd.doProcessWithDialog();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
			app.getCanvas().render();

			// Add back to Recent the old Project
			doRecent(oldProjPath);
		}
	}

	/////////////////////////
	private class SaveAsThemeProcess implements RunProcess
	{
		private final Map map;
		public SaveAsThemeProcess(Map pMap)
		{
			map = pMap;
		}
		public void runThisProcess()
		{
			runSaveAsThemeProcess();
		}

		// Being an inner class of AppCommander, this can work on the AppCommander fields directly.
		private void runSaveAsThemeProcess()
		{
			try
			{
				String oldMainFolder = projUtils.getProjectMainFolder();

				File themeFile = (File)map.get("themeFile");

				project.setProjectFileName(themeFile.getAbsolutePath());

				project.resetProjUtils();
				projUtils = new ProjectUtils(project);

				String newMainFolder = projUtils.getProjectMainFolder();

				// Clear grid
				boolean showGrid = ProjectCanvas.showGrid;
				// Pages are imaged without the grid. The saved setting is restored at the end of
				// the try.
				ProjectCanvas.showGrid = false;

				FileUtils.copyDirectoryStructure(oldMainFolder, newMainFolder);

				// The successful save-as complete.
				// Set the locations of new file names.
				// And do a regular Save.
				projectFile = themeFile;

				// Theme-specific changes
				// Remove print properties from project
				project.removeProperty("paperWidth");
				project.removeProperty("paperHeight");
				project.removeProperty("printableX");
				project.removeProperty("printableY");
				project.removeProperty("printableWidth");
				project.removeProperty("printableHeight");
				project.removeProperty("printerName");
				project.removeProperty("printOrientation");

				// Reset shape property to proper value
				double aspect = ProjectDefines.getAspectRatio();
				// Square aspect sets shape 1 and taller-than-wide sets shape 2. Wider keeps its
				// current value.
				if (aspect == 1)
					project.setPropertyValueInt("shape", 1);
				else if (aspect < 1)
					project.setPropertyValueInt("shape", 2);

				// Set project type from chooser
				ProjectDefines.ProjectType projectType = (ProjectDefines.ProjectType)map.get("projectType");
				project.setPropertyValue("projectType", projectType.toString());

				// Set the placeholder image from chooser
				String placeholder = (String)map.get("placeholderImage");
				project.setPropertyValue("placeholderImage", placeholder);
				ProjectUtils.setFillerImage(placeholder);

				// Set the theme instructions from chooser
				String themeInstructions = (String)map.get("themeInstructions");
				if (themeInstructions != null)
					project.setPropertyValue("themeInstructions", themeInstructions);

				// Get category
				Category c = (Category)project.getSubComponents().get(0);
				int count = 0;
				ProjectComponent page;

				// Content folders go beside the theme folder, one level up if it is nested in a same-named folder
				File parentDir = themeFile.getParentFile();
				// If the theme folder has the same name as its parent (".../Beach/Beach/"),
				// content folders go in the outer one. Samples still go beside the theme file.
				if (parentDir.getName().equals(parentDir.getParentFile().getName()))
					parentDir = parentDir.getParentFile();

				File samplesDir = new File(themeFile.getParentFile(), Res.get("SamplesDir"));
				samplesDir.mkdir();

				// Add file to the /samples folder that indicates that sample files were
				// automatically generated, and not hand created!
				File infoFile = new File(samplesDir, Res.get("SaveAsTheme.File"));
				// createNewFile is false when the file already exists, so the marker text is
				// written only once.
				if (infoFile.createNewFile())
					Utility.saveStringAsFile(Res.get("SaveAsTheme.Text"), infoFile.getAbsolutePath());

				String objFolder = projUtils.getProjectObjectFolder();
				boolean exportToContentFolders = FeatureMap.getInstance().get("ExportToContentFolders");

				File bkgndsDir = new File(parentDir, Res.get("BackgroundDir"));
				if (exportToContentFolders)
					bkgndsDir.mkdir();

				File embellishmentsDir = new File(parentDir, Res.get("EmbellishmentsDir"));
				if (exportToContentFolders)
					embellishmentsDir.mkdir();

				File stampsDir = new File(parentDir, Res.get("StampsDir"));
				if (exportToContentFolders)
					stampsDir.mkdir();

				File shapesDir = new File(parentDir, Res.get("ShapesDir"));
				if (exportToContentFolders)
					shapesDir.mkdir();

				Iterator<ProjectComponent> i = c.subComponents.iterator();
				while (i.hasNext())
				{
					page = i.next();

					logger.debug("Cleaning up page: " +  page.getName());

					page.setLocked(false);

					// Remove the page audio properties and the original file reference
					page.removeProperty("backgroundSound");
					page.removeProperty("backgroundSoundName");
					page.removeProperty("loop");
					page.removeProperty("muteMusic");
					page.removeProperty("originalFile");
					page.removeProperty("pageNarration");
					page.removeProperty("narrationOff");

					// Call doUngroup for all groups
					doUngroupAllGroups(page);

					List<PageObject> list = page.getPageObjects();
					for (PageObject po : list)
					{
						// Move all the non-text page obj image files to new location
						if (po instanceof ImageObject)
						{
							logger.debug("Cleaning up image: " + po.getPropertyValue("fileName"));

							po.removeProperty("originalFile");

							// If it is Image, nothing to move
						}
						else if (po instanceof EmbellishObject ||
							po instanceof StampObject ||
							po instanceof BackgroundObject ||
							po instanceof ShapeObject)
						{
							logger.debug("Cleaning up other: " + po.getPropertyValue("fileName"));

							if (exportToContentFolders)
							{
								// Move to correct new location
								String filename = po.getPropertyValue("hiresFileName");
								// The hi-res file is preferred, with the plain file name as
								// fallback.
								if (filename == null)
									filename = po.getPropertyValue("fileName");

								if (po instanceof ShapeObject)
								{
									// Get the name of custom shape image file
									filename = po.getPropertyValue("customShapeName");

									if (filename != null)
									{
										String original = FileUtils.getFileNameFromPath(filename);
										if (original == null)
											original = filename;

										// Copy the custom shape to new location
										String shapesFolder = Res.get("ComponentsDir") + File.separatorChar + Res.get("ShapesDir");
										File oldFile = new File(shapesFolder, filename);
										File newFile = new File(shapesDir, original);
										FileUtils.copyFile(oldFile, newFile);

										// Then copy the image of the object to the backgrounds folder, if it is there
										filename = po.getPropertyValue("hiresFileName");
										if (filename == null)
											filename = po.getPropertyValue("fileName");

										if (filename != null)
										{
											original = po.getPropertyValue("originalFile");
											if (original != null)
												original = FileUtils.getFileNameFromPath(original);

											if (original == null)
												original = filename;

											oldFile = new File(objFolder, filename);
											newFile = new File(bkgndsDir, original); // default
											FileUtils.copyFile(oldFile, newFile);
										}
									}
								}
								else if (filename != null)
								{
									// The export keeps the name from the original path when known,
									// e.g. "C:/pics/rose.png" gives "rose.png". Otherwise the
									// stored object file name is used.
									String original = po.getPropertyValue("originalFile");
									if (original != null)
										original = FileUtils.getFileNameFromPath(original);
									if (original == null)
										original = filename;

									File oldFile = new File(objFolder, filename);
									File newFile = null;
									if (po instanceof EmbellishObject)
										newFile = new File(embellishmentsDir, original);
									else if (po instanceof StampObject)
										newFile = new File(stampsDir, original);
									else if (po instanceof BackgroundObject)
										newFile = new File(bkgndsDir, original); // default
									else if (po instanceof ShapeObject)
										;//nothing
									// Shapes never reach this branch, so newFile is always set
									// here.
									FileUtils.copyFile(oldFile, newFile);
								}
							}
						}
						else if (po instanceof LinkObject)
						{
							logger.debug("Cleaning up link: " + po.getPropertyValue("fileName"));

							// Drop the user's link targets for these link types
							po.removeProperty("originalFile");
							int type = po.getPropertyValueInt("type");
							// Only these two link types lose their target, link and tooltip.
							if (type == LinkObject.movieType || type == LinkObject.audioType)
							{
								po.removeProperty("fileName");
								po.removeProperty("link");
								po.removeProperty("tooltip");
							}
						}
						// Unify the text object data
						else if (po instanceof TextObject)
						{
							((TextObject)po).convertSizesToInts();
						}

						// Every object is unlocked and cleaned, whatever its type.
						po.setLocked(false);
						po.clean();
					}

					// Copy the page to the themeFile location for the sample page
					if (page instanceof Page)
					{
						// Only Page components are counted, so sample numbers skip other
						// components.
						count++;

						// Generate a unique filename in the object folder
						File pageImg = new File(FileUtils.generateFilename(objFolder, "b.png"));

						// Set new pageimage property value
						page.setPropertyValue("pageimage", pageImg.getName());
						// Forces a fresh draw for the saved image, then turns it back off.
						page.redraw = true;

						// Saves the png page image to pageImg location, not taking screenshot
						((Page)page).savePageImage(pageImg.getAbsolutePath(), false);
						page.redraw = false;

						// File name composed of the theme folder name and then the sample number
						String name = themeFile.getParentFile().getName();
						String ext = "jpg";
						String num = String.valueOf(count);

						// Provide the filler (zero)
						if (count >= 1 && count <= 9)
							num = Res.get("Between1and9Filler") + num;
						else if (count >= 10 && count <= 99)
							num = Res.get("Between10and99Filler") + num;

						// Pattern arguments: {0} theme folder name, {1} padded number, {2}
						// extension.
						name = MessageFormat.format(Res.get("SamplesNamePattern"), name, num, ext);
						File file = new File(samplesDir, name);

						BufferedImage image = ImageToolKit.loadImage(pageImg);
						ImageToolKit.saveJPEGImage(image, file.getAbsolutePath(), 0.80f);
					}
				}

				// Save the first page image as the theme preview beside the theme file
				ProjectComponent page1 = c.getSubComponents().get(0);
				String page1Img = page1.getPropertyValue("pageimage");

				String dir = projUtils.getProjectObjectFolder();

				File file = new File(dir, page1Img);
				dir = themeFile.getAbsolutePath();
				// The preview uses the theme file's path with its extension replaced by ".jpg".
				dir = FileUtils.getFileNameExtensionRemoved(dir) + ".jpg";
				File previewFile = new File(dir);

				BufferedImage image = ImageToolKit.loadImage(file);
				ImageToolKit.saveJPEGImage(image, dir, 0.80f);

				// Save and Delete extraneous files from new theme folder
				ActionFactory.getAction(SaveAlbumAction.class).doAction();

				File folder = new File(newMainFolder);
				File[] files = folder.listFiles();
				// Keeps only "objects", the theme file, the preview and the samples folder.
				// Everything else is deleted.
				for (File f : files)
				{
					if (!f.getName().equals("objects") &&
						!themeFile.equals(f) &&
						!previewFile.equals(f) &&
						!f.getName().contentEquals(Res.get("SamplesDir")))
					{
						// Directories are emptied first because File.delete does not remove a
						// non-empty directory.
						if (f.isDirectory())
							FileUtils.deleteDirectoryStructure(f);

						f.delete();
					}
				}

				// Reset grid
				ProjectCanvas.showGrid = showGrid;
			} // end of try
			catch (Exception e)
			{
				ErrorHandler.handleError(e);
				JOptionPane.showMessageDialog(app.getFrame(), Res.get("SaveAsThemeError"), Res.get("Save"), JOptionPane.INFORMATION_MESSAGE);
			}

			// Runs after both success and failure.
			doMiniClose();
		}
	}

	////////////////////////////////////////////////////////////
	private void doPromptForBackup()
	{
		// 24 × 60 × 60 × 1000 = 86,400,000 ms.
		final long DATE_DAY_LENGTH = 24*60*60*1000L; // Number millisecs per 24 hours

		try
		{
			// check and see if we are past the next day of backup
			Date today = new Date();

			String strNextBackup = Prefs.getInstance().getProperty("NextBackup");
			// On first run the date is set seven days ahead and nothing is prompted this time.
			if (strNextBackup == null)
			{
				// First time?  Default to seven days from today
				Long nextBackup = new Long(today.getTime() + (7L * DATE_DAY_LENGTH));
				strNextBackup = nextBackup.toString();
				Prefs.getInstance().setProperty("NextBackup", strNextBackup);
			}

			// Test to see if it is time for backup
			if (Long.parseLong(strNextBackup) < today.getTime())
			{
				if (project != null)
				{
					int opt = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("BackupPrompt"), Res.get("BackupProject"),
						JOptionPane.YES_NO_OPTION);
					if (opt == JOptionPane.YES_OPTION)
						doProjectBackup();
				}

				// Set the next backup prompt date:
				Long nextBackup = new Long(today.getTime() + (7L * DATE_DAY_LENGTH));
				Prefs.getInstance().setProperty("NextBackup", nextBackup.toString());
			}
		}
		catch (HeadlessException e)
		{
			ErrorHandler.handleError(e);
		}
		catch (NumberFormatException e)
		{
			ErrorHandler.handleError(e);
		}
	}

	public void doProjectBackup()
	{
		if (project == null)
			return;

		// Offer to save the project before backup
		if (projectFile != null && projectDirty)
		{
			// NO backs up the last saved state and CANCEL abandons the backup.
			int result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveCompile"), projectFile.getName(),
				JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION)
			{
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
			}
			else if (result == JOptionPane.CANCEL_OPTION)
			{
				return;
			}
		}

		BackupProjectDialog bpd = new BackupProjectDialog(app.getFrame(), Res.get("BackupProject"), this.projUtils,
			this.projectFile);
		bpd.setLocationRelativeTo(app.getFrame());
		bpd.setVisible(true);
		// Read after setVisible returns.
		if (bpd.success)
			JOptionPane.showMessageDialog(app.getFrame(), Res.get("BackupMessage"));

		bpd.dispose();
	}

	public void doProjectRestore()
	{
		// First close any open project
		if (ActionFactory.getAction(CloseAlbumAction.class).doAction() ==
			JOptionPane.CANCEL_OPTION)
		{
			return;
		}

		File zipFile, toFolder;
		File projFile = null;

		JFileChooser chooser = new JFileChooser(Prefs.getInstance().currDir);
		chooser.setDialogTitle("Choose the backup \".bkp\" file:");
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new UsableFileFilter("bkp", Res.get("Common.Project") + " Backup Archives"));
		if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
		{
			zipFile = chooser.getSelectedFile();

			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setApproveButtonText("Select Directory");
			chooser.setDialogTitle("Choose the \"restore to\" location:");
			if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
			{
				// Extraction goes into a "_tmp" subfolder of the chosen directory.
				toFolder = new File(chooser.getSelectedFile(), "_tmp");

				try
				{
					projFile = FileUtils.extractBkupZipFile(zipFile, toFolder);
				}
				catch (IOException ioex)
				{
					ErrorHandler.handleError(ioex);
				}

				if (projFile != null)
				{
					String zipName = zipFile.getName();
					// The date part is the six characters before the last underscore plus the
					// underscore itself, so "Trip240115_1.bkp" gives "240115_". The name needs at
					// least six characters before an underscore, or substring throws.
					int underscore = zipName.lastIndexOf("_");
					String date = zipName.substring(underscore - 6, underscore + 1);

					// Rename the extracted project file
					File newProj = new File(projFile.getParentFile(),
						projFile.getParentFile().getName() + date + "Restored" + Res.get("project_ext"));
					projFile.renameTo(newProj);

					// Change the folder name to newProj folder:
					File newDir = new File(chooser.getSelectedFile(),
						projFile.getParentFile().getName() + date + "Restored");

					// The projFile points to the extracted file, not the zipped up file
					if (projFile.getParentFile().renameTo(newDir))
					{
						openProject(new File(newDir, newProj.getName()));

						// Select the main album first node
						app.getProjTree().getJTree().setSelectionRow(1);
					}
					else
						ErrorHandler.logMessage("Problem renaming restore folder");

					// The "_tmp" folder is removed whether or not the rename worked.
					FileUtils.deleteDirectoryStructure(toFolder);
					toFolder.delete();
				}
			}
		}
	}

	// Writes the selected page as a JPEG image named after the page.
	public void doCompileCurrentPage()
	{
		ProjectComponent page = null;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			try
			{
				page = nodeInfo.getNodeComponent();
				// A category is turned into its slideshow page when there is one.
				if (page != null && page instanceof Category)
				{
					// This may make a slideshow page:
					page = app.getCanvas().getSlideShowPage((Category)page);
				}
			}
			catch (ClassCastException e)
			{
				// A node that is not a project component is ignored without a message.
				return;
			}
		}

		if (page != null)
		{
			try
			{
				// Render the page the way it looks when compiled
				app.getCanvas().drawForCompile = true;
				app.getCanvas().render(page);

				// Write out the compile file
				BufferedImage buffImg = app.getCanvas().getOffScreenImage();
				// The name is relative, so the file lands in the process working directory.
				ImageToolKit.saveJPEGImage(buffImg, page.getName() + ".jpg");

				// Set back the drawing to proper previous state
				app.getCanvas().drawForCompile = false;
				app.getCanvas().render(page);
			}
			catch (Exception e)
			{
				ErrorHandler.handleError(e, app.getFrame());
			}
		}
	}

	public void doFlattenPage(ProjectComponent pc)
	{
		if (pc instanceof Page)
		{
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			String dir = projUtils.getProjectObjectFolder();
			// generateFilename gives a unique name in the object folder
			String name = FileUtils.generateFilename(dir, "b.png");
			((Page)pc).savePageImage(name, true);

			File file = new File(name);
			// The image object is added only if the page image was actually written.
			if (file.exists())
			{
				ImageObject obj = new ImageObject(pc);
				obj.setPropertyValue("pageimage", file.getName());
				// Placed at the origin, full canvas width and 600 high.
				obj.setBoundary(new Rectangle(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight));
				pc.addPageObject(obj);
			}

			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
	}
    
	 /**
	  * Warns about missing fonts and removes the flattened page image so the page is
	  * rebuilt from its objects. Returns false if the user declined to continue.
	  */
   public boolean doUnflattenPage(ProjectComponent pc) {
      // Also false when the user declined.
      boolean fine = true;
         if(pc instanceof Page) {
            List<String> fonts = getListOfMissingFonts(pc, null);
            if(fonts != null) {
               StringBuilder fNames = new StringBuilder();
               for(int index=0; index<fonts.size(); index++) {
                  if(fNames.length() > 0) {
                     fNames.append(", ");
                  }
                  fNames.append(fonts.get(index));
               }
               int result = JOptionPane.showConfirmDialog(app.getFrame(), Utility.buildString(Res.get("Unlock_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);
               if(result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
                  fine = false;
               }
            }
            List<PageObject> list = pc.getPageObjects();
            if(list != null) {
               app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               Iterator<PageObject> i = list.iterator();
               // Skipped entirely when the user declined the missing-fonts prompt.
               while(fine && i.hasNext()) {
                  PageObject pageObj = i.next();
                  String dispFile = pageObj.getPropertyValue("pageimage");
                  if (dispFile != null) {
                  // Removing while iterating is only sound because of the break that follows, and
                  // only the first object carrying a "pageimage" property is removed.
                  pc.removePageObject(list.indexOf(pageObj));
                  break;
                  }
               }
               if(fine) {
                  // Cleared only when the user agreed, so the page objects are initialized again
                  // on the next render.
                  pc.setPageObjectsInitializedFlag(false);
               }
            }
         }
      // Runs for every component, including non-pages and after a declined prompt.
      app.getFrame().setCursor(Cursor.getDefaultCursor());
      return fine;
   }

   /**
    * Method will check for missing fonts and add the names of any missing fonts found
    * to the given list, which may be null, returning the resulting list.
    */
   public List<String> getListOfMissingFonts(ProjectComponent pc, List<String> fonts) {
      if(pc instanceof Page) {
         logger.debug("Checking: "+pc.getName()+" for missing fonts.");
         List<PageObject> list = pc.getPageObjects();
         if (list != null) {
            Iterator<PageObject> i = list.iterator();
            app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            while(i.hasNext()) {
               PageObject pageObj = i.next();
               if (pageObj instanceof TextObject) {
                  // The list may be replaced by the call, so the returned value is always carried
                  // forward. It stays null when nothing is missing.
                  fonts = ((TextObject)pageObj).checkForMissingFonts(fonts);
               }
               else if (pageObj instanceof GroupObject) {
                  fonts = getMissingFontsInGroup((GroupObject)pageObj, fonts);
               }
            }
            app.getFrame().setCursor(Cursor.getDefaultCursor());
         }
      }
      else {
         List<ProjectComponent> list = pc.getSubComponents();
         if(list != null) {
            Iterator<ProjectComponent> i = list.iterator();
            while(i.hasNext()) {
               ProjectComponent subComp = i.next();
               fonts = getListOfMissingFonts(subComp, fonts);
            }
         }
      }
      return fonts;
   }

   private List<String> getMissingFontsInGroup(GroupObject group, List<String> fonts) {
      List<PageObject> groupList = group.getGroupObjects();
      // Iterates over an array copy of the group's objects and recurses into nested groups.
      Object[] groupies = groupList.toArray();
      for (Object pageObj : groupies) {
         PageObject groupedObj = (PageObject) pageObj;
         if(groupedObj instanceof TextObject) {
            fonts = ((TextObject)groupedObj).checkForMissingFonts(fonts);
         }
         else if(groupedObj instanceof GroupObject) {
            fonts = getMissingFontsInGroup((GroupObject)groupedObj, fonts);
         }
      }
      return fonts;
   }

   /**
    * Method will iterate through all page sub-components looking for midi audio files used as background
    * sounds and will return true if any are found.
    */
   public boolean projectUsesMidiAudio(ProjectComponent pc) {
      boolean foundMidiAudio = false;
      if(pc instanceof Page) {
         logger.debug("Checking: "+pc.getName()+" for midi audio.");
         String name = pc.getPropertyValue("backgroundSoundName");
         if(name != null) {
            String ext = FileUtils.getExtension(name);
            // The extension is compared with its leading dot, so "theme.mid" matches.
            if(ext.length() > 0 && (ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".mid"))) {
               foundMidiAudio = true;
            }
         }
      }
      else {
         List<ProjectComponent> list = pc.getSubComponents();
         if(list != null) {
            Iterator<ProjectComponent> i = list.iterator();
            // Stops at the first page found using midi.
            while(!foundMidiAudio && i.hasNext()) {
               ProjectComponent subComp = i.next();
               foundMidiAudio = projectUsesMidiAudio(subComp);
            }
         }
      }
      return foundMidiAudio;
   }

   public void setupPageTable(ProjectComponent parent) {
      setupPageTable(parent, 0);
   }

   public void setupPageTable(ProjectComponent parent, int select) {
      // The table is rebuilt and the select index applied only when the parent changes; otherwise
      // the current selection is kept.
      if(app.getPageTable().getParentComponent() != parent) {
         app.getPageTable().setParentComponent(parent);
         app.getPageTable().buildSlideshow();
         app.getPageTable().getJList().setSelectedIndex(select);
      }
   }

   public void clearPageTable() {
      ((DefaultListModel)app.getPageTable().getJList().getModel()).clear();
      app.getPageTable().setParentComponent(null);
   }

   public void doRecent(String action) {
      if(openProject(new File(action))) {
         // Row 1 is selected only when the project opened.
         app.getProjTree().getJTree().setSelectionRow(1);
      }
      // The store popup is queued whether or not the project opened.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            ShopAction shop = (ShopAction)ActionFactory.getAction(ShopAction.class);
            shop.displayStorePopup(false);
         }
      });
   }

   public synchronized void copyObjectsToClipboard(List<PageObject> clipList) {
      if(logger.isDebugEnabled()) {
         logger.debug("Copying objects to clipboard...");
      }
      // clip owns its entries, so each is cleaned before the list is dropped.
      for(int i=0; i<clip.size(); i++) {
         clip.get(i).clean();
      }
      clip.clear();
      if(clipList != null) {
         for(int i=0; i<clipList.size(); i++) {
            PageObject obj = clipList.get(i);
            // If any selected text object is being edited, only its editor selection is copied and
            // nothing is added to clip. The earlier clip is already cleared by then.
            if(obj instanceof TextObject && ((TextObject)obj).isEditing()) {
               ((TextObject)obj).getTextEditor().copy();
               app.setCommandStates();
               return;
            }
         }
         for(int i=0; i<clipList.size(); i++) {
            PageObject obj = clipList.get(i);
	         if(obj instanceof ImageObject) {
               ImageObject iObj = (ImageObject)obj;
               // Pending image edits are saved before the copy is taken.
               if(iObj.imageModified) {
                  iObj.saveModifiedImage();
               }
            }
            PageObject copy = copyPageObject(obj, null);
            clip.add(copy);
            if(obj instanceof ShapeObject) {
               TextObject linked = ((ShapeObject)obj).getLinkedTextObject();
               if (linked != null) {
                  PageObject copyT = copyPageObject(linked, null);
                  clip.add(copyT);
                  String strID = project.generateUniquePageId();
                  // An id of "0" is never handed to a linked pair; a second id is drawn instead.
                  // parseInt requires the generated id to be numeric.
                  if(strID.equals("0")) {
                     strID = project.generateUniquePageId();
                  }
                  int id = Integer.parseInt(strID);
                  // The shape copy and its linked text copy share one fresh id, so the pair stays
                  // linked without touching the originals' ids.
                  copy.setPropertyValueInt("id", id);
                  copyT.setPropertyValueInt("id", id);
               }
            }
         }
      }
      if(!clip.isEmpty()) {
         Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
         DataFlavor[] flavs = clipboard.getContents(null).getTransferDataFlavors();
         // The system clipboard only receives a marker string; the objects themselves stay in
         // clip.
         if( flavs.length > 0) {
            StringSelection contents = new StringSelection(Res.get("AppName")+" Page Object");
            clipboard.setContents(contents, contents);
         }
         app.setCommandStates();
      }
   }

   public synchronized void copyObjectsToClipboard() {
      List<PageObject> clipList = app.getCanvas().getSelectedObjects();
      if(clipList == null) {
         clipList = new ArrayList<PageObject>();
      }
      // With nothing selected, the page's background object is copied instead, if there is one.
      if(clipList.isEmpty()) {
	      ProjectComponent pc = app.getCanvas().getCurrentRendering();
	      if (pc != null) {
		      BackgroundObject bkobj = pc.getBackgroundObject();
		      if (bkobj != null) {
			      clipList.add(bkobj);
		      }
	      }
      }
      copyObjectsToClipboard(clipList);
      clipList.clear();
   }

   public void doPasteMBObject(boolean offset, CompoundEdit compoundEditUndo) {
      ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
      if(nodeInfo != null) {
         ProjectComponent page = nodeInfo.getNodeComponent();
         if(page != null) {
            if(page instanceof Category) {
               page = app.getCanvas().getSlideShowPage((Category)page);
            }
            Undo_AddEdit add = null;
            for(int i=0; i<clip.size(); i++) {
               PageObject obj = clip.get(i);
               if(obj instanceof BackgroundObject) {
                  BackgroundObject bkgObj = page.getBackgroundObject();
                  if(bkgObj == null) {
                     bkgObj = new BackgroundObject(page);
                     obj.copyPropertiesTo(bkgObj);
                     page.addPageObject(bkgObj);
                     app.getUndo().postEdit(new Undo_AddEdit(page, bkgObj));
                  }
                  else {
                     // The modify edit is posted before the properties are cleared, and the
                     // existing background is reused in place rather than replaced.
                     app.getUndo().postEdit(new Undo_ModifyEdit(bkgObj));
                     bkgObj.clearProperties();
                     obj.copyPropertiesTo(bkgObj);
                     bkgObj.setInitFlag(false);
                  }
                  page.redraw = true;
                  app.setProjectDirty();
               }
               else {
                  // Each paste copies the clip entry again, so the same clip can be pasted any
                  // number of times.
                  obj = copyPageObject(obj, page);
                  if(obj != null) {
                     if(offset) {
                        Point p = obj.getPosition();
                        // Offsets each pasted object by 10 pixels right and 10 down.
                        p.translate(10, 10);
                        obj.setPosition(p);
                     }
                     page.addPageObject(obj);
                     try {
                        obj.init(app.getCanvas());
                     }
                     catch(Exception e) {
                        ErrorHandler.handleError(e, "An error was encountered while pasting object(s) on to page.");
                        if(add != null) {
                           projectDirty = true;
                        }
                        break;
                     }
                     // Passes false only for the first clip entry.
                     app.getCanvas().setSelectedObject(obj, (i != 0));
                     page.redraw = true;
                     // All pasted non-background objects go into one add edit, posted once at the
                     // end. It goes into the caller's compound edit when one is given.
                     if(add == null) {
                        add = new Undo_AddEdit(page, obj);
                     }
                     else {
                        add.addElement(obj);
                     }
                  }
                  projectDirty = true;
               }
            }
            if(add != null) {
               if(compoundEditUndo == null) {
                  app.getUndoSupport().postEdit(add);
               }
               else {
                  compoundEditUndo.addEdit(add);
               }
            }
            app.getCanvas().render(page);
         }
      }
   }

   public void doPasteMBObject(boolean offset) {
      doPasteMBObject(offset, null);
   }

   /**
	 * Method duplicates and mirrors supplied page or selected page if null is passed.
	 *
	 * @param page - the page to duplicate and mirror or null
	 */
	public void doDuplicateAndMirrorPage(Page page) {
		if(page == null) {
			page = (Page)app.getCanvas().getCurrentRendering();
		}
		if(page != null) {
			Page newPage = doDuplicatePage(page);
			if(newPage != null) {
				doPageMirror(newPage);
            app.getPageTable().savePageButtonImage();
	      }
		}
	}

   /**
	 * Method duplicates supplied page or selected page if null is passed.
	 *
	 * @param page - the page to duplicate or null
	 */
   public Page doDuplicatePage(Page page) {
      if(page == null) {
	      page = (Page)app.getCanvas().getCurrentRendering();
      }
      // Saves the current page's button image before the table changes.
      app.getPageTable().savePageButtonImage();
      Page newPage = page.duplicatePage();
      List<PageObject> list = newPage.getPageObjects();
      if (list != null) {
         Iterator<PageObject> iter = list.iterator();
         while(iter.hasNext()) {
            PageObject obj = iter.next();
            try {
               if(obj instanceof ImageObject || obj instanceof TextObject) {
                  projUtils.importFiles(obj, project);
               } else if(obj instanceof GroupObject) {
                  projUtils.importGroupFiles((GroupObject)obj, project);
               }
            } catch (Exception ex) {
               ErrorHandler.handleError(ex);
            }
         }
      }
      app.setProjectDirty();
      newPage.redraw = true;
      ProjectComponent pc = page.getParent();
      int index = app.getPageTable().getJList().getSelectedIndex();
      // The list row is mapped to a sub-component index, since the two need not match; +1 inserts
      // right after it. For example, row 2 mapping to sub-component 4 inserts at 5 and shows in
      // row 3.
      int subIndex = ProjectUtils.pageIndexToSubComponentIndex(pc, index) + 1;
      index++;
      pc.insertSubComponent(newPage, subIndex);
      newPage.setParent(pc);
      String id = project.generateUniquePageId();
      newPage.setPropertyValue("id", id);
		project.addToPageIdTable(id);
      // The selection listener is detached while the row is inserted and selected, and reattached
      // at the end.
      app.getPageTable().getJList().removeListSelectionListener(app.getPageTable().getListSelectionListener());
      app.getPageTable().insertPageInTable(newPage, index);
      app.getPageTable().getJList().setSelectedIndex(index);
      Rectangle pRect = app.getPageTable().getJList().getCellBounds(index, index);
      app.getPageTable().getJList().scrollRectToVisible(pRect);
      // All undo history is discarded, so no edit made before a duplicate can be undone after it.
      app.getUndoManager().discardAllEdits();
      app.refreshUndoRedo();
      app.getCanvas().render(newPage);
      app.getPageTable().getJList().addListSelectionListener(app.getPageTable().getListSelectionListener());
      return newPage;
   }

   /**
    * Method to round the corners for selected photo.
    */
   public void doRoundedCorners() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof ImageObject) {
         CornerRoundingDlog dlog = new CornerRoundingDlog(app.getFrame(), (ImageObject)obj);
         dlog.setLocationRelativeTo(app.getFrame());
         dlog.setVisible(true);
         if(dlog.success) {
            Rectangle r = obj.getBoundary();
            ((ImageObject)obj).setShadowWidthHeight(r.width, r.height);
            obj.getParentComponent().redraw = true;
            app.setProjectDirty();
            app.getCanvas().render();
         }
      }
   }

   public void doRemoveGroupPhotos() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof GroupObject) {
         GroupObject group = (GroupObject)obj;
         Undo_ObjectsEdit undo = null;
         ArrayList<PageObject> list = new ArrayList<PageObject>();
         group.getObjectsOfType(ImageObject.class, list);
         for (int i=0; i < list.size(); i++) {
            obj = list.get(i);
            obj.clean();
            // Only template objects are reset, although every image in the group is cleaned. The
            // undo entry is recorded before any property is cleared.
            if(obj.getPropertyValueBoolean("templateobj")) {
               if(undo == null) {
                  undo = new Undo_ObjectsEdit(obj, "Remove Photo");
               }
               else {
                  undo.addElement(obj);
               }
               Rectangle r = obj.getBoundary();
               double dRot = obj.getPropertyValueDouble("rotation");
               boolean shadow = obj.getPropertyValueBoolean("shadow");
               boolean drop = false;
               int shR = 0, shG = 0, shB = 0, shOffX = 0, shOffY = 0;
               double shOp = 0, shBlur = 0;
               if (shadow) {
                  drop = obj.getPropertyValueBoolean("dropShadow");
                  shR = obj.getPropertyValueInt("shadowred");
                  shG = obj.getPropertyValueInt("shadowgreen");
                  shB = obj.getPropertyValueInt("shadowblue");
                  shOffX = obj.getPropertyValueInt("offsetx");
                  shOffY = obj.getPropertyValueInt("offsety");
                  shOp = obj.getPropertyValueDouble("shadowopacity");
                  shBlur = obj.getPropertyValueDouble("blur");
               }
               boolean matte = obj.getPropertyValueBoolean("matte");
               int matR = 0, matG = 0, matB = 0, matWidth = 0;
               if (matte) {
                  matR = obj.getPropertyValueInt("mattered");
                  matG = obj.getPropertyValueInt("mattegreen");
                  matB = obj.getPropertyValueInt("matteblue");
                  matWidth = obj.getPropertyValueInt("mattewidth");
               }
               // Every property except boundary, rotation, shadow and matte settings is dropped.
               obj.clearProperties();
               obj.setBoundary(r);
               if(dRot != 0F) {
                  if(obj instanceof ImageObject) {
                     obj.setPropertyValueDouble("rotation", dRot);
                  }
                  else {
                     obj.setPropertyValueInt("rotation", (int)dRot);
                  }
               }
               if (shadow) {
                  obj.setPropertyValueBoolean("shadow", shadow);
                  obj.setPropertyValueBoolean("dropShadow", drop);
                  obj.setPropertyValueInt("shadowred", shR);
                  obj.setPropertyValueInt("shadowgreen", shG);
                  obj.setPropertyValueInt("shadowblue", shB);
                  obj.setPropertyValueInt("offsetx", shOffX);
                  obj.setPropertyValueInt("offsety", shOffY);
                  obj.setPropertyValueDouble("shadowopacity", shOp);
                  obj.setPropertyValueDouble("blur", shBlur);
               }
               if (matte) {
                  obj.setPropertyValueBoolean("matte", matte);
                  obj.setPropertyValueInt("mattered", matR);
                  obj.setPropertyValueInt("mattegreen", matG);
                  obj.setPropertyValueInt("matteblue", matB);
                  obj.setPropertyValueInt("mattewidth", matWidth);
               }
            }
         }
         if(undo != null) {
            Builder.mainDialog.getUndo().postEdit(undo);
         }
         group.getParentComponent().redraw = true;
         app.setProjectDirty();
         app.getCanvas().render();
      }
   }

   public void doSaveSelectedGroup() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof GroupObject) {
         GroupObject group = (GroupObject) obj;
         String result = JOptionPane.showInputDialog(app.getCanvas(), "Enter a unique name to save this group as:", "Save Group", JOptionPane.PLAIN_MESSAGE);
         if(result != null && result.trim().length() > 0) {
            String path = Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
            // Saved as <ComponentsDir>/SavedGroups/<name>.srzgf; blank names are ignored.
            File groupFile = new File(path, result + ".srzgf");
            if (!groupFile.getParentFile().exists()) {
               groupFile.getParentFile().mkdirs();
            }
            // Returns silently if the folder can't be created or written.
            if (!groupFile.getParentFile().exists() || !groupFile.getParentFile().canWrite()) {
               return;
            }
            // An existing file is never overwritten.
            if (!groupFile.exists()) {
               try {
                  TextScaleAction action = (TextScaleAction)ActionFactory.getAction(TextScaleAction.class);
                  // The font descaling is applied to a duplicate, so the group on the page keeps
                  // its sizes.
                  GroupObject newGroup = new GroupObject(group.getParentComponent());
                  group.copyPropertiesTo(newGroup);
                  newGroup.modified = group.modified;
                  group.duplicateGroup(newGroup);
                  action.deScaleGroupedTextObjectFontSizes(newGroup);
                  projUtils.createZippedObjectFile(groupFile, newGroup);
               } catch (Exception ex) {
                  ErrorHandler.logError(ex);
               }
               // Selection is cleared even when saving failed.
               app.getCanvas().setSelectedObject(null);
               app.setToolbarsForSelection();
               app.getCanvas().render();
            }
            else {
               JOptionPane.showMessageDialog(app.getCanvas(), "The name \"" + result + "\" has already been used. Please try a different name.");
            }
         }
      }
   }

	/**
	 * Imports a saved group file into the page being rendered. Nothing happens if no page is
	 * rendered, the folder is empty, or the dialog is cancelled.
	 */
	public void doAddSavedObjectsToPage()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();

		if (page != null)
		{
			try
			{
				String path = Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
				File directory = new File(path);
				String files[] = directory.list(new UsableFileFilter("srzgf"));
				Object selectedValue = null;
				ArrayList<String> names = new ArrayList<String>();

				if ((files != null) && (files.length > 0))
				{
					for (String name : files)
					{
						names.add(FileUtils.getFileNameExtensionRemoved(name));
					}

					selectedValue = JOptionPane.showInputDialog(app.getCanvas(), "Choose a saved group to import:", "Import Group",
							JOptionPane.INFORMATION_MESSAGE, null, names.toArray(), names.get(0));

					if (selectedValue != null)
					{
						// The list shows names without the extension, so it is added back here to
						// find the file.
						File file = new File(path, selectedValue + ".srzgf");

						if (file.exists() && file.isFile())
						{
							PageObject obj = ProjectUtils.createObjectFromZipFile(page, file);
							projUtils.importZippedFilesToObject(obj, file);

							// Font scaling applies only to groups, and only when the feature map
							// does not disable it.
							if (!FeatureMap.getInstance().get("DisableFontScaling"))
							{
								if (obj instanceof GroupObject)
								{
									TextScaleAction action = (TextScaleAction) ActionFactory.getAction(TextScaleAction.class);
									action.scaleGroupedTextObjectFontSizes((GroupObject) obj);
								}
							}

							app.getUndoSupport().postEdit(new Undo_AddEdit(page, obj));
							page.redraw = true;
							app.setProjectDirty();
							app.getCanvas().render();
						}
					}
				}
			}
			catch (Exception ex)
			{
				ErrorHandler.handleError(ex, "Error adding group file.");
			}
		}
	}

	/**
	 * Deletes a saved group after a second confirmation. Only HeadlessException is caught here.
	 */
	public void doDeleteSavedGroup()
	{
		try
		{
			String path = Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
			File directory = new File(path);
			String files[] = directory.list(new UsableFileFilter("srzgf"));
			Object selectedValue = null;
			ArrayList<String> names = new ArrayList<String>();

			if ((files != null) && (files.length > 0))
			{
				for (String name : files)
				{
					names.add(FileUtils.getFileNameExtensionRemoved(name));
				}

				selectedValue = JOptionPane.showInputDialog(app.getCanvas(), "Choose a saved group to delete:", "Delete Saved Group",
						JOptionPane.INFORMATION_MESSAGE, null, names.toArray(), names.get(0));

				if (selectedValue != null)
				{
					File file = new File(path, selectedValue + ".srzgf");

					if (file.exists() && file.isFile())
					{
						int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(),
								"Are you sure you want to delete the saved group: \"" + selectedValue + "\"?", "", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);

						if (result == JOptionPane.OK_OPTION)
						{
							file.delete();
						}
					}
				}
			}
		}
		catch (HeadlessException ex)
		{
			ErrorHandler.handleError(ex, "Error deleting group file.");
		}
	}

	/**
	 * Renames a saved group. A blank name or Cancel does nothing, and an existing target name is
	 * reported instead of overwritten.
	 */
	public void doRenameSavedGroup()
	{
		try
		{
			String path = Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
			File directory = new File(path);
			String files[] = directory.list(new UsableFileFilter("srzgf"));
			Object selectedValue = null;
			ArrayList<String> names = new ArrayList<String>();

			if ((files != null) && (files.length > 0))
			{
				for (String name : files)
				{
					names.add(FileUtils.getFileNameExtensionRemoved(name));
				}

				Box box = Box.createHorizontalBox();
				JComboBox combo = new JComboBox(names.toArray());
				box.add(combo);
				box.add(Box.createHorizontalGlue());

				JTextField textField = new JTextField();

				JPanel panel = new JPanel(new BorderLayout(0, 10));
				panel.add(new JLabel("Choose a saved group and enter a new name here."), BorderLayout.NORTH);
				panel.add(box, BorderLayout.CENTER);
				panel.add(textField, BorderLayout.SOUTH);

				int ok = JOptionPane.showConfirmDialog(app.getCanvas(), panel, "Rename Saved Group", JOptionPane.OK_CANCEL_OPTION);

				selectedValue = combo.getSelectedItem();
				String newValue = textField.getText().trim();

				if ((ok == JOptionPane.OK_OPTION) && (newValue != null) && newValue.length() > 0)
				{
					File file = new File(path, selectedValue + ".srzgf");
					File newFile = new File(path, newValue + ".srzgf");

					// A SavedGroup with the newly chosen name already exists
					if (newFile.exists())
					{
						JOptionPane.showMessageDialog(app.getCanvas(), "A group named \"" + newValue + "\" already exists. Please try a different name.");
					}
					else if (file.exists() && file.isFile())
					{
						file.renameTo(newFile);
					}
				}
			}
		}
		catch (HeadlessException ex)
		{
			ErrorHandler.handleError(ex, "Error deleting group file.");
		}
	}

	public void flipGroup()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj instanceof GroupObject)
		{
			boolean flip = obj.getPropertyValueBoolean("flip");
			// The undo edit keeps the old value, which is then inverted.
			Undo_PropertyEdit undo = new Undo_PropertyEdit(obj, "Flip", "flip", flip);
			app.getUndo().postEdit(undo);
			obj.setPropertyValueBoolean("flip", !flip);
			obj.getParentComponent().redraw = true;
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}

	public void mirrorGroup()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj instanceof GroupObject)
		{
			boolean mirror = obj.getPropertyValueBoolean("mirror");
			// The undo edit keeps the old value, which is then inverted.
			Undo_PropertyEdit undo = new Undo_PropertyEdit(obj, "Mirror", "mirror", mirror);
			app.getUndo().postEdit(undo);
			obj.setPropertyValueBoolean("mirror", !mirror);
			obj.getParentComponent().redraw = true;
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}

	public void customizeToolbar()
	{
		CustomizeToolbarDlg dlg = new CustomizeToolbarDlg(app.getFrame());
		dlg.setLocationRelativeTo(app.getFrame());
		dlg.setVisible(true);
	}

	/**
	 * Recurses into categories and gives every other child a new unique id.
	 */
	public void doRandomizePageIDs(ProjectComponent pc)
	{
		if (pc != null)
		{
			for (ProjectComponent child : pc.getSubComponents())
			{
				if (child instanceof Category)
				{
					doRandomizePageIDs(child);
				}
				else
				{
					String newID = project.generateUniquePageId();
					String oldID = child.getPropertyValue("id");
					logger.info("Changing page id for: " + child.getName() + " from: " + oldID + " to: " + newID);
					// Links are rewritten while the old id is still known. The id table then swaps
					// the old id for the new one, so it keeps one entry per page.
					modifyLinksToPage(project, oldID, newID);
					child.setPropertyValue("id", newID);
					project.getPageIdTable().remove(oldID);
					project.addToPageIdTable(newID);
					app.setProjectDirty();
				}
			}
		}
	}

	public void doPageMirror(Page page)
	{
		// The first object starts the undo edit and later ones are added to it. The edit is posted
		// only if the page had objects, but the page is still marked dirty and redrawn either way.
		Undo_ObjectsEdit undo = null;
		List<PageObject> list = page.getPageObjects();

		if (list != null)
		{
			Iterator<PageObject> iter = list.iterator();

			while (iter.hasNext())
			{
				PageObject obj = iter.next();

				if (undo == null)
				{
					undo = new Undo_ObjectsEdit(obj, "Mirror");
				}
				else
				{
					undo.addElement(obj);
				}

				mirrorObj(obj, undo);
			}
		}

		if (undo != null)
		{
			app.getUndo().postEdit(undo);
		}

		app.setProjectDirty();
		page.redraw = true;
		app.getCanvas().render(page);
	}

	/**
	 * Mirrors one object across the vertical centre of the canvas. Its x becomes CanvasWidth - (x
	 * + width), so with a width of 1000, a box at x 100 and 200 wide moves to x 700. Its rotation
	 * is negated.
	 */
	private void mirrorObj(PageObject obj, Undo_ObjectsEdit undo)
	{
		Rectangle rect = obj.getBoundary();
		rect.x = ProjectDefines.CanvasWidth - (rect.x + rect.width);
		obj.setBoundary(rect);
		int rotation = obj.getPropertyValueInt("rotation");
		obj.setRotation(-rotation);

		// Text objects never get the mirror flag. Image objects get it only when they have a
		// fileName. Every other type has its flag toggled.
		if (!(obj instanceof TextObject) && (!(obj instanceof ImageObject) || (obj.getPropertyValue("fileName") != null)))
		{
			boolean value = obj.getPropertyValueBoolean("mirror");
			obj.setPropertyValueBoolean("mirror", !value);
		}

		// Each child is added to the same undo before it is changed. Its own mirror flag is then
		// restored after the recursive call, so children only change position and rotation, and
		// the flip shows through the group's flag.
		if (obj instanceof GroupObject)
		{
			for (PageObject pageObject : ((GroupObject) obj).getGroupObjects())
			{
				undo.addElement(pageObject);
				boolean value = pageObject.getPropertyValueBoolean("mirror");
				mirrorObj(pageObject, undo);
				pageObject.setPropertyValueBoolean("mirror", value);
			}
		}
	}

	/**
	 * Swaps the selected object between image and embellishment. Any other type is left as it is.
	 */
	public boolean doChange()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj != null)
		{
			obj.setSelected(false);
			obj.clean();
			PageObject newObj = null;

			if (obj instanceof ImageObject)
			{
				// Shadow, matte and sub-image properties are copied and then dropped from the new
				// embellishment.
				newObj = new EmbellishObject(page);
				obj.copyPropertiesTo(newObj);
				newObj.removeProperty("dropShadow");
				newObj.removeProperty("shadow");
				newObj.removeProperty("shadowred");
				newObj.removeProperty("shadowgreen");
				newObj.removeProperty("shadowblue");
				newObj.removeProperty("offsetx");
				newObj.removeProperty("offsety");
				newObj.removeProperty("shadowopacity");
				newObj.removeProperty("blur");
				newObj.removeProperty("matte");
				newObj.removeProperty("mattered");
				newObj.removeProperty("mattegreen");
				newObj.removeProperty("matteblue");
				newObj.removeProperty("mattewidth");
				newObj.removeProperty("SubImage");
				newObj.removeProperty("sX");
				newObj.removeProperty("sY");
				newObj.removeProperty("sW");
				newObj.removeProperty("sH");
			}
			else if (obj instanceof EmbellishObject)
			{
				newObj = new ImageObject(page);
				obj.copyPropertiesTo(newObj);
				newObj.removeProperty("flip");
				newObj.removeProperty("mirror");
			}

			// The replacement goes back at the same list index, so the stacking order is kept.
			// This method posts no undo edit, and it always returns true.
			if (newObj != null)
			{
				List<PageObject> list = page.getPageObjects();
				int index = list.indexOf(obj);
				list.remove(index);
				list.add(index, newObj);
			}
		}

		app.getCanvas().render();
		app.setToolbarsForSelection();
		return true;
	}

	/**
	 * Turns the selected image into the page background. The background is created first if the
	 * page has none, and all of it is undoable as one compound edit.
	 */
	public void setImageAsBackground()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		PageObject obj = app.getCanvas().getSelectedObject();

		if (obj != null)
		{
			obj.setSelected(false);
			obj.clean();
			PageObject newObj = null;

			if ((obj instanceof ImageObject))
			{
				CompoundEdit multiUndo = new CompoundEdit();
				BackgroundObject bkgnd = page.getBackgroundObject();
				boolean isNew = false;

				// get or create a background object
				if (bkgnd == null)
				{
					bkgnd = new BackgroundObject(page);
					isNew = true;
					page.addPageObject(bkgnd);
					multiUndo.addEdit(new Undo_AddEdit(page, bkgnd));
				}

				// remove the existing image object
				int index = page.getPageObjects().indexOf(obj);
				// The index is read before removal so the remove edit can put the image back at
				// the same position.
				page.removePageObject(index);
				multiUndo.addEdit(new Undo_RemoveEdit(page, obj, index));

				// set up undo info for all the properties that will need to be changed
				if (!isNew)
				{
					int type = bkgnd.getPropertyValueInt("type");

					if (type == BackgroundObject.BKGND_COLOR)
					{
						Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, "Background Setting", "type", type);
						undo.addElement("fillColor", bkgnd.getPropertyValueInt("fillColor"));
						multiUndo.addEdit(undo);
					}
					else
					{
						String f = bkgnd.getPropertyValue("fileName");
						Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, "Background Setting", "fileName", f);
						undo.addElement("hiresFileName", bkgnd.getPropertyValue("hiresFileName"));
						multiUndo.addEdit(undo);
					}
				}

				// The compound edit is closed once the old values are captured, before the
				// properties below change.
				multiUndo.end();

				// remove properties that aren't used by an image background and set the file name properties
				bkgnd.removeProperty("fillColor");
				bkgnd.removeProperty("GradientDefinition");
				bkgnd.removeProperty("imageopacity");
				bkgnd.removeProperty("tileBackground");
				bkgnd.setPropertyValueInt("type", BackgroundObject.BKGND_IMAGE);

				// File names are copied only when the image has them, so a null leaves the
				// background's existing value in place.
				String fName = obj.getPropertyValue("fileName");

				if (fName != null)
				{
					bkgnd.setPropertyValue("fileName", fName);
				}
				fName = obj.getPropertyValue("originalFile");

				if (fName != null)
				{
					bkgnd.setPropertyValue("originalFile", fName);
				}
				fName = obj.getPropertyValue("hiresFileName");

				if (fName != null)
				{
					bkgnd.setPropertyValue("hiresFileName", fName);
				}

				app.getUndo().postEdit(multiUndo);
				bkgnd.setInitFlag(false);
				app.setProjectDirty();
				((Page) page).redraw = true;
			}
		}

		app.getCanvas().render();
		app.setToolbarsForSelection();
	}

	public void doClear()
	{
		deleteSelectedObject();
	}

	public void doSelectAll()
	{
		PageObject obj = app.getCanvas().getSelectedObject();

		if ((obj != null) && (obj instanceof TextObject) && ((TextObject) obj).isEditing())
		{
			((TextObject) obj).getTextEditor().selectAll();
			// While text is being edited, Select All selects the text instead of page objects.
			// Focus goes back to the editor after the current event finishes, and the selected
			// object is read again at that time.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					PageObject o = app.getCanvas().getSelectedObject();
					((TextObject) o).getTextEditor().requestFocus();
				} // run()
			});
			return;
		}

		app.getCanvas().selectAllObjects();
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}

	public void doFinalizeHelp()
	{
		String s = Res.get("ComponentsDir") + File.separator + Res.get("HelpSystem") + File.separator + Res.get("FinalizeProject");
		File helpFile = new File(s);

		// Nothing opens when the help file is missing.
		if (helpFile.exists())
		{
			RichTextLaunch.launchRichTextPage(helpFile.getAbsolutePath());
		}
	}

	public void doCheckForUpdates()
	{
		try
		{
			URL url = new URL(Res.get("VersionURL"));
			InputStream instrm = url.openStream();
			byte[] bytearr = new byte[3];
			instrm.read(bytearr);
			String newVersion = new String(bytearr);
			String curVersion = Res.get("CurrentVersion");

			// The server version is the first three bytes of the response, compared as an integer.
			// For example, "105" against a CurrentVersion of "104" reports an update. A network or
			// parse failure shows NoUpdateFound.
			if (Integer.parseInt(newVersion) > Integer.parseInt(curVersion))
			{
				Object[] possibleValues = { Res.get("Continue") };
				JOptionPane.showOptionDialog(app.getFrame(), MessageFormat.format(Res.get("UpdateAvailable"), Res.get("AppName")),
						Res.get("AppName"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
				WebApp.launchWebPage(Res.get("MemoryMixerDownloads"));
			}
			else
			{
				JOptionPane.showMessageDialog(app.getFrame(), MessageFormat.format(Res.get("UpToDate"), Res.get("AppName")),
						Res.get("AppName"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.logError(e);
			JOptionPane.showMessageDialog(app.getFrame(), Res.get("NoUpdateFound"), Res.get("AppName"), JOptionPane.WARNING_MESSAGE);
		}
	}

	public void doUsersGuide()
	{
		// The local file is used when present, and the online page otherwise.
		String s = Res.get("DocsDir") + File.separator + Res.get("UserGuideFile");
		File guideFile = new File(s);

		if (guideFile.exists())
		{
			RichTextLaunch.launchRichTextPage(guideFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage(Res.get("UsersGuide.online.url"));
		}
	}

	public void doTutorial()
	{
		// The local file is used when present, and the online page otherwise.
		String s = Res.get("DocsDir") + File.separator + Res.get("TutorialFile");
		File tutorialFile = new File(s);

		if (tutorialFile.exists())
		{
			RichTextLaunch.launchRichTextPage(tutorialFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage(Res.get("Tutorials.online.url"));
		}
	}

	public void doSupport()
	{
		// The local file is used when present, and the online page otherwise.
		String s = Res.get("DocsDir") + File.separator + Res.get("SupportFile");
		File supportFile = new File(s);

		if (supportFile.exists())
		{
			RichTextLaunch.launchRichTextPage(supportFile.getAbsolutePath());
		}
		else
		{
			WebApp.launchWebPage(Res.get("Support.online.url"));
		}
	}

	public void doRegister()
	{
		new RegisterDlg(app.getFrame(), true).setVisible(true);
	}

	// Opens the registration web page with the stored client info pre-populated
	public void doLaunchRegistrationPage()
	{
		try
		{
			Preferences root = Preferences.systemRoot();

			// Runs only when the preferences node exists. The stored user name is split on spaces,
			// with the first token sent as the first name and the second as the last name.
			if (root.nodeExists("com/gallarel/" + (String) Res.get("PreferencesNode")))
			{
				Preferences mmNode = root.node("com/gallarel/" + (String) Res.get("PreferencesNode"));
				String user = mmNode.get("User", "first last");
				String[] userSplit = user.split(" ");
				String zip = mmNode.get("Zip", "00000");
				String key = mmNode.get("Key", "000000000000000000000000");
				String urlParams = "?last_name=" + URLEncoder.encode(userSplit[1], "UTF-8") + "&first_name=" + URLEncoder.encode(userSplit[0], "UTF-8")
						+ "&zip=" + URLEncoder.encode(zip, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
				WebApp.launchWebPage((String) Res.get("MemoryMixerDotcom") + (String) Res.get("MMixerRegister") + urlParams);
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.logError(ex);
		}
	}

	public void doGoToMemoryMixerDotcom()
	{
		WebApp.launchWebPage(Res.get("MemoryMixerDotcom"));
	}

	public void doMoveTo()
	{
		DefaultMutableTreeNode target, source;
		TreePath[] paths = ((app.getProjTree().getJTree().getSelectionPaths()));

		if ((paths != null) && (paths.length > 0))
		{
			SectionSelector selector = new SectionSelector(app.getFrame(), project);
			selector.setLocationRelativeTo(app.getFrame());
			selector.setVisible(true);

			if (selector.success)
			{
				ProjectComponent pc = selector.getSelectedComponent();
				target = app.getProjTree().getTreeNode(pc);

				// Paths are walked from last to first. Locked components are skipped, as are nodes
				// whose ancestor is also selected, since that ancestor carries them along.
				for (int i = paths.length - 1; i >= 0; i--)
				{
					source = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
					ProjectComponent p = ((ProjTreeNode) source.getUserObject()).getNodeComponent();

					if (!p.isLocked())
					{
						if (!isAncestorInList(paths, source))
						{
							app.getProjTree().insertProjectTreeNode(target, source, true, 1);
						}
					}
				}

				// Set once the selector succeeds, even if every source was locked or skipped.
				projectDirty = true;
			}

			selector.dispose();
		}
	}

	/**
	 * Returns true when another selected path is an ancestor of the node. isNodeAncestor is also
	 * true for the node itself, so the identity check skips that case.
	 */
	public boolean isAncestorInList(TreePath[] paths, DefaultMutableTreeNode node)
	{
		TreeNode source;

		for (TreePath path : paths)
		{
			source = (TreeNode) path.getLastPathComponent();

			if (node != source)
			{
				if (node.isNodeAncestor(source))
				{
					return true;
				}
			}
		}

		return false;
	}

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

            Boolean useProjectBundle = (Utility.isMacOS() && FeatureMap.getInstance().get(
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
                project.setName(project.getPropertyValue("title"));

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
                ProjectComponent p = project.getSubComponents().get(0);

                setupPageTable(p);

                Ruler oldR = app.getRuler(SwingConstants.HORIZONTAL);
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

                oldR = app.getRuler(SwingConstants.VERTICAL);
                if (oldR != null) {
                    // The vertical ruler uses a fixed length of 600, while the horizontal one
                    // follows ProjectDefines.CanvasWidth.
                    oldR.setRulerLength(ProjectDefines.CanvasHeight);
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
                if (showConvertMsg && vc.compare(project.getPropertyValue("version"), Res.get("BuilderVersion")) < 0) {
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
        if (showConvertMsg && !FeatureMap.getInstance().get("DisableFontScaling")) {
            // Scale the font objects based on new project size
            TextScaleAction action = (TextScaleAction) ActionFactory.getAction(TextScaleAction.class);
            action.scaleAllTextObjectFontSizes(project);
        }

        String typeName = project.getPropertyValue("projectType");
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
                        for (Object member : objs) {
                            group.removeFromGroup((PageObject) member);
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
	
	/**
	 * Close the open project and restore a project file from a backup
	 * in the selected project's Restore directory.
	 */
	public void doRestoreXML()
	{			
		// The open project is fully torn down before the chooser opens. A cancelled dialog still
		// leaves no project open.
		if (project != null)
		{
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			app.getUndoManager().discardAllEdits();
			app.refreshUndoRedo();
			
			app.getCanvas().cleanUp();
			app.getCanvas().render(null);
			app.getCanvas().setRoot(null);
			app.getProjTree().setRoot(null);
			app.getProjTree().clear();
			app.getStatusArea().setText("");
			
			projUtils.deleteTempFiles();

			app.getFillGauge().setGaugeLevel(0);
			
			project.clean();
			project = null;
			projectFile = null;
			projUtils = null;
			projectDirty = false;
			
			app.getFrame().setCursor(Cursor.getDefaultCursor());
			MemoryUtil.gc();
		}
		
		JFileChooser chooser = new JFileChooser(Prefs.getInstance().currDir);
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter( new UsableFileFilter(Res.get("proj_nodot_ext"), Res.get("ProjFileDesc")));
		// Only directories can be chosen. The project file is expected to be named after its
		// folder and placed inside it.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Select " + Res.get("Common.Project"));
		
		if (chooser.showOpenDialog(app.getCanvas()) == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			File proj = new File( file, file.getName() + Res.get("project_ext") );
			if ((proj.exists()) && (proj.isFile()))
			{
				Prefs.getInstance().currDir = file.getParentFile().getPath();
				// Backups are listed from the "Restore" subfolder of the chosen project folder.
				String backDir = file.getAbsolutePath() + File.separator + "Restore";
				RestoreXmlDialog rxd = new RestoreXmlDialog();
				rxd.setLocationRelativeTo( app.getFrame());
				rxd.buildTable(backDir);
				rxd.setVisible(true);
				
				if (rxd.success)
				{
					File sFile = rxd.getSelectedFile();
					if (proj.exists())
					{
						// The chosen backup overwrites the project file, and the project is then
						// opened from that path.
						FileUtils.copyFile(sFile, proj);
						openProject(proj);
					}
				}
			}
		}
	}
	
	/**
	 * Find errors in the active project.
	 */
	public void doAnalyzeProject()
	{
		// Starts as YES so a clean project goes straight to analysis. If the user picks NO, the
		// save is skipped but analysis still runs; only CANCEL stops it.
		int result = JOptionPane.YES_OPTION;
		if (projectDirty)
		{
			result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveCompile"), projectFile.getName(), JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION)
				ActionFactory.getAction(SaveAlbumAction.class).doAction();
		}
		
		if (result != JOptionPane.CANCEL_OPTION)
		{
			AutoAnalyzer aa = new AutoAnalyzer(app.getFrame(), project);
			aa.centerScreen();
		}
	}
	
	/**
	 * Analyze the current page.
	 */
	public void doAnalyzePage()
	{
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo == null)
			return;
		
		ProjectComponent page = nodeInfo.getNodeComponent();
		
		if (page instanceof Category)
		{
			// A selected Category is analysed through its slide show page.
			page = app.getCanvas().getSlideShowPage((Category) page);
		}

		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		LogMessage lm = page.validate();
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		
		StringBuilder mText = new StringBuilder("");
		mText.append("<html><title>").append(Res.get("Common.Project")).append(" Error Report</title>");
		mText.append("<body>");
		// A null log means the page has no errors. Otherwise app must be an AppFrame for the
		// layers panel to be shown.
		if (lm != null)
		{
			((AppFrame) app).showLayersPanel();
			mText.append(lm.toHtml());
		}
		else
		{
			mText.append(Res.get("No_Page_Error"));
		}
		mText.append("</body></html>");		

		PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
		phd.setHtmlText(mText.toString());
		phd.setTitle("Page Error Log");
		phd.setLocationRelativeTo( app.getFrame());
		phd.setVisible(true);
	}
	
	/**
	 * Toggle the selected page's locked state.
	 * When unlocking a page that uses missing fonts, the
	 * user is asked whether to unlock it anyway.
	 */
	public void doToggleLock()
	{
		TreePath path = app.getProjTree().getJTree().getSelectionPath();
		if (path == null)
			return;
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		ProjTreeNode nodeInfo = (ProjTreeNode) node.getUserObject();
		if (nodeInfo == null)
			return;
		
		ProjectComponent pc = nodeInfo.getNodeComponent();
		
		if (pc instanceof Category)
		{
			pc = app.getCanvas().getSlideShowPage((Category) pc);
		}
			
		if (pc.isLocked())
		{
			List<String> v = getListOfMissingFonts(pc, null);
			// A null list means no fonts are missing, so unlocking goes ahead without asking.
			if (v != null)
			{
				StringBuilder fNames = new StringBuilder();
				for (int x=0; x<v.size(); x++)
				{
					if (fNames.length() > 0)
						fNames.append(", ");
					
					fNames.append(v.get(x));
				}
				int result = JOptionPane.showConfirmDialog(app.getFrame(), Utility.buildString(Res.get("Unlock_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);
				// Answering NO or closing the prompt leaves the page locked and its flag unchanged.
				if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION)
					return;
			}
			
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			pc.setLocked(false);
			pc.setFlagged(false);
			Builder.mainDialog.setProjectDirty();
			app.getCanvas().render();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
		else
		{
			// The page button image is saved before locking, while the page still shows its
			// current editable state.
			app.getPageTable().savePageButtonImage();
			pc.setLocked(true);
			pc.setFlagged(false);
			Builder.mainDialog.setProjectDirty();
			// Locking clears the selection and refreshes the toolbars, since objects on a locked
			// page are no longer selected.
			app.getCanvas().setSelectedObject(null);
			app.setToolbarsForSelection();
			app.getCanvas().render();
		}

		// Runs after both branches, so the edit panel always matches the new lock state.
		app.getAlbumEditPanel().setStateForPage(pc);
	}	

	/**
	 * Show the trimming area for the current page.
	 * 
	 * @param action	Action command for the trim area to show.
	 */
	public void toggleCropTrimArea(String action)
	{
		// The command is the text after the last '.', or the whole string if there is none. For
		// example, "Trim.CoverTrim" gives "CoverTrim".
		String command = action.substring(action.lastIndexOf('.') + 1);
		String popupTitle = "";
		String trimMsg = "";
		
		// An unrecognised command keeps cropNone, which clears the trim area. "1x2" and "Remove"
		// leave the title and message empty.
		ProjectCanvas.TrimArea option = ProjectCanvas.TrimArea.cropNone;
		if (command.equals("Photobook"))
		{
			option = ProjectCanvas.TrimArea.cropBook;
			popupTitle = Res.get("Item_Trim_Photobook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("CoverTrim"))
		{
			option = ProjectCanvas.TrimArea.cropCover;
			popupTitle = Res.get("Item_Trim_PhotoCover");
			trimMsg = Res.get("CoverTrimMsg");
		}
		else if (command.equals("BookTrim"))
		{
			option = ProjectCanvas.TrimArea.cropBySize;
			popupTitle = Res.get("Item_Trim_Photobook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Swatchbook"))
		{
			option = ProjectCanvas.TrimArea.swatchbook;
			popupTitle = Res.get("Item_Trim_Swatchbook");
			trimMsg = Res.get("SwatchbookTrimMsg");
		}
		else if (command.equals("Boardbook"))
		{
			option = ProjectCanvas.TrimArea.boardbook;
			popupTitle = Res.get("Item_Trim_Boardbook");
			trimMsg = Res.get("BoardbookTrimMsg");
		}
		else if (command.equals("Card"))
		{
			option = ProjectCanvas.TrimArea.cropCard;
			popupTitle = Res.get("Item_Trim_Card");
			trimMsg = Res.get("CardTrimMsg");
		}
		else if (command.equals("StoryBuilder"))
		{
			option = ProjectCanvas.TrimArea.cropSB;
			popupTitle = Res.get("Item_Trim_SB");
			trimMsg = Res.get("SBTrimMsg");
		}
		else if (command.equals("Tag"))
		{
			option = ProjectCanvas.TrimArea.cropTag;
			popupTitle = Res.get("Item_Trim_Tag");
			trimMsg = Res.get("TagTrimMsg");
		}
		else if (command.equals("Calendar"))
		{
			option = ProjectCanvas.TrimArea.cropCalendar;
			popupTitle = Res.get("Item_Trim_Calendar");
			trimMsg = Res.get("CalendarTrimMsg");
		}
		else if (command.equals("Easel"))
		{
			option = ProjectCanvas.TrimArea.cropEasel;
			popupTitle = Res.get("Item_Trim_Easel");
			trimMsg = Res.get("CalendarTrimMsg");
		}
		else if (command.equals("Large"))
		{
			option = ProjectCanvas.TrimArea.trimLarge;
			popupTitle = Res.get("Item_Trim_LargeBook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Small"))
		{
			option = ProjectCanvas.TrimArea.trimSmall;
			popupTitle = Res.get("Item_Trim_SmallBook");
			trimMsg = Res.get("BookTrimMsg");
		}
		else if (command.equals("Cards"))
		{
			option = ProjectCanvas.TrimArea.trimCards;
			popupTitle = Res.get("Item_Trim_TradingCards");
			trimMsg = Res.get("TradingCardsMsg");
		}
		else if (command.equals("8x10"))
		{
			option = ProjectCanvas.TrimArea.crop8x10;
			popupTitle = Res.get("Item_Trim_8x10");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("5x7"))
		{
			option = ProjectCanvas.TrimArea.crop5x7;
			popupTitle = Res.get("Item_Trim_5x7");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("4x6"))
		{
			option = ProjectCanvas.TrimArea.crop4x6;
			popupTitle = Res.get("Item_Trim_4x6");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("1x2"))
		{
			option = ProjectCanvas.TrimArea.crop1x2;
		}
		else if (command.equals("A4"))
		{
			option = ProjectCanvas.TrimArea.cropA4;
			popupTitle = Res.get("Item_Trim_A4");
			trimMsg = Res.get("PrintTrimMsg");
		}
		else if (command.equals("TV"))
		{
			option = ProjectCanvas.TrimArea.tvSafe;
			popupTitle = Res.get("Item_Trim_TVSafeArea");
			trimMsg = Res.get("DVDTrimMsg");
		}
		else if (command.equals("Trifold"))
		{
			option = ProjectCanvas.TrimArea.trifold;
			popupTitle = Res.get("Item_Trim_Trifold");
			trimMsg = Res.get("TrifoldTrimMsg");
		}
		else if (command.equals("CDDVD"))
		{
			option = ProjectCanvas.TrimArea.cropCD;
			popupTitle = Res.get("Item_Trim_CDDVD");
			trimMsg = Res.get("CDDVDTrimMsg");
		}
		else if (command.equals("Remove"))
		{
			option = ProjectCanvas.TrimArea.cropNone;
		}
		
		// Choosing the active trim option again turns it off. The popup hides and the output
		// guides are cleared along with it.
		if (app.getCanvas().getTrimAreaOption() == option)
		{
			option = ProjectCanvas.TrimArea.cropNone;
		}

		app.setOutputGuides(option, action);

		app.getCanvas().setTrimAreaOption(option);
		app.getCanvas().render();
		
		displayTrimPopup(option, popupTitle, trimMsg);
	}

	/**
	 * Save the current page's guide info.
	 */
	public void doSavePageGuides()
	{
		AddGuidesAction action = (AddGuidesAction) ActionFactory.getAction(AddGuidesAction.class);
		action.doSavePageGuides();
	}	

	/**
	 * Remove all the guides for the current page.
	 */
	public void clearPageGuides()
	{
		// Either ruler may be absent, so each is cleared only if it exists.
		Ruler ruler = app.getRuler(SwingConstants.HORIZONTAL);
		if (ruler != null)
			ruler.clearGuides();

		ruler = app.getRuler(SwingConstants.VERTICAL);
		if (ruler != null)
			ruler.clearGuides();	

		app.setProjectDirty();
		app.getCanvas().repaint();
	}
	
	/**
	 * Get the title to display for the program.
	 * 
	 * @return the title of the program plus the project name
	 */
	private String getTitle()
	{
		String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		// A bundle name carries two extensions, and both are removed, so only the bare project
		// name goes into the title.
		if (projName.endsWith(Res.get("supported.bundle_ext")))
		{
			projName = FileUtils.getFileNameExtensionRemoved(projName);
		}
		return Utility.formatResAll("MainWindowName", "AppName", "BuilderVersion") + " - " + projName;
	}
	
	/**
	 * Display a popup window showing trimming information.
	 * 
	 * @param option		trim area option currently selected
	 * @param popupTitle	title of the trim area popup to display
	 * @param trimMsg		message for the trim area popup
	 */
	protected void displayTrimPopup(ProjectCanvas.TrimArea option, String popupTitle, String trimMsg)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
		
		if (option != ProjectCanvas.TrimArea.cropNone)
		{
			popup.setTitle(popupTitle);
			popup.setMessage(trimMsg);
			
			// The position is set only when the popup is hidden, so an open popup keeps its place
			// and just takes the new title and message.
			if (!popup.isVisible())
			{
				ProjectCanvas canvas = app.getCanvas();
				Point canvasLocation = canvas.getLocationOnScreen();
				Point2D.Double scale = canvas.getScale();
				// The popup sits just right of the scaled canvas. For example, a canvas width of
				// 1000 at scale 0.5 gives cWidth 500, plus the canvas offsets, and 20 pixels down.
				int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);

				Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
									 canvasLocation.y + 20 + canvas.getOffsetY());
				popup.setLocation(pt);
				popup.setSize(new Dimension(378, 276));
	
				popup.setVisible(true);
			}
		}
		else
		{
			if (popup.isVisible())
			{
				popup.setVisible(false);
			}
		}
	}
	
	/**
	 * Show or hide the theme instructions that were stored in the theme.
	 * 
	 * @param show	true to show, false to hide
	 */
	public void showThemeInstructions(boolean show)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("ThemeInfoPopupMessageKey");
		
		if (show)
		{
			popup.setTitle("Template Instructions");

			String instructions = project.getPropertyValue("themeInstructions");
			// This label is built only to measure the wrapped text height at 352 pixels. The extra
			// 100 pixels below make room around the text, and the width matches the trim popup's
			// 378.
			JXLabel msgLbl = Utility.getWrappedLabel(instructions, 352);
			Dimension dim = msgLbl.getPreferredSize();
			popup.setMessage(instructions);
			
			dim.height += 100;
			dim.width = 378;
			
			ProjectCanvas canvas = app.getCanvas();
			Point canvasLocation = canvas.getLocationOnScreen();
			Point2D.Double scale = canvas.getScale();
			int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);

			Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
								 canvasLocation.y + 20 + canvas.getOffsetY());
			AnimatedPopupPanel guidePopup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
			// Moves down by the trim popup's height while that popup is opening or shown, so the
			// two do not overlap.
			if (guidePopup.isOpening() || guidePopup.isVisible())
				pt.y += guidePopup.getPreferredSize().height;
			
			popup.setLocation(pt);
			popup.setSize(dim);
		}

		popup.setVisible(show);
	}
	
	/**
	 * Show or hide the current page's instructions.
	 * 
	 * @param show	true to show, false to hide
	 */
	public void showPageInstructions(boolean show)
	{
		AnimatedPopupPanel popup = AnimatedPopupPanel.getInstance("PageInfoPopupMessageKey");
		
		if (show)
		{
			ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
			if (nodeInfo != null)
			{
				ProjectComponent page = nodeInfo.getNodeComponent();
				
				if (page instanceof Category)
				{
					page = app.getCanvas().getSlideShowPage((Category) page);
				}
				
				// With no page resolved, this returns before the final visibility update, so the
				// popup keeps its current state.
				if (page == null)
					return;
				
				popup.useAltBackgroundColor();
				popup.setTitle("Page Instructions");
	
				String instructions = page.getPropertyValue("pageInstructions");
				// A page with null or empty instructions is treated as a hide request, so an empty
				// popup is never shown.
				show = instructions == null || instructions.length() <= 0 ? false : true; 
	
				JXLabel msgLbl = Utility.getWrappedLabel(instructions, 352);
				Dimension dim = msgLbl.getPreferredSize();
				popup.setMessage(instructions);
				
				dim.height += 100;
				dim.width = 378;
				
				ProjectCanvas canvas = app.getCanvas();
				Point canvasLocation = canvas.getLocationOnScreen();
				Point2D.Double scale = canvas.getScale();
				int cWidth = (int) (ProjectDefines.CanvasWidth * scale.x);
	
				Point pt = new Point(canvasLocation.x + cWidth + canvas.getOffsetX(), 
									 canvasLocation.y + 20 + canvas.getOffsetY());
				AnimatedPopupPanel guidePopup = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
				if (guidePopup.isOpening()  || guidePopup.isVisible())
					pt.y += guidePopup.getPreferredSize().height;
				
				popup.setLocation(pt);
				popup.setSize(dim);
			}
			else			// no page is selected
			{
				show = false;
			}
		}
		
		// Calls setVisible whenever the state changes, and on every show even if already visible,
		// so the popup is redisplayed with the new text and size.
		if ((popup.isVisible() != show) || show)
			popup.setVisible(show);
	}
	
	/**
	 * Add instructions to the current page.
	 */
	public void addPageInstructions()
	{
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			ProjectComponent page = nodeInfo.getNodeComponent();
			
			if (page instanceof Category)
			{
				page = app.getCanvas().getSlideShowPage((Category) page);
			}
			
			String instructions = page.getPropertyValue("pageInstructions");
			
			// build JOptionPane to show instructions 
			
			JTextArea textArea = new JTextArea(instructions);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setSize(350, 125);
			
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(350, 125));
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getViewport().add(textArea);
			
			JPanel panel = new JPanel(new BorderLayout(0, 5));
			panel.add(new JLabel("Enter instructions for this page (500 max)."), BorderLayout.NORTH);
			panel.add(scrollPane, BorderLayout.CENTER);

			int ok = JOptionPane.showConfirmDialog(app.getCanvas(), panel, "Page Instructions", JOptionPane.OK_CANCEL_OPTION);	
			
			String message = textArea.getText().trim();
			// Empty or blank input leaves the existing instructions unchanged, so this dialog
			// cannot clear them.
			if ((ok == JOptionPane.OK_OPTION) && (message != null) && (message.length() > 0))
			{
				// Stored instructions never exceed 500 characters. Longer text is cut at that
				// length.
				if (message.length() > 500)
				{
					message = message.substring(0, 500);
				}

				page.setPropertyValue("pageInstructions", message);
				
				showPageInstructions(true);
				
				Builder.mainDialog.setProjectDirty();
			}
		}
	}	
	
    /**
     * Check that the pc and all of its parents are locked,
     * warning the user about an unlocked project or section.
     * 
     * @param pc			<code>ProjectComponent</code> to start check.
     * @return				<code>True</code> if pc and its parents are locked, else <code>false</code>.
     */
    public boolean checkParentPageLocks(ProjectComponent pc)
    {
    	boolean locked = pc.isLocked();
    	
    	// The parent chain is checked first, so only the highest unlocked Project or Category gets
    	// a warning. Every non-Project component must have a parent chain that reaches a Project.
    	// An unlocked page returns false with no message.
    	if (!(pc instanceof Project))
    	{
    		boolean parentLocked = checkParentPageLocks( pc.getParent() );
    		if (!parentLocked)
    			return parentLocked;
    	}
    	
    	if (!locked)
    	{
    		if (pc instanceof Project)
    		{
    			JOptionPane.showMessageDialog(Builder.mainDialog.getCanvas(), Res.get("MPNotLocked"), Res.get("ProofProjectTitle"), JOptionPane.WARNING_MESSAGE);
    		}
    		else if (pc instanceof Category)
    		{
        		JOptionPane.showMessageDialog(Builder.mainDialog.getCanvas(), Res.get("SecNotLocked1") + pc.getName() + Res.get("SecNotLocked2"), Res.get("ProofProjectTitle"), JOptionPane.WARNING_MESSAGE);
    		}
    	}
    	
		return locked;
    }	
    
    /**
     * Check a component for any locked child.
     * 
     * @param	pc	<code>ProjectComponent</code> to start search from.
     * @return	True if a child is locked, else false.
     */
   public static boolean hasChildLocks(ProjectComponent pc)
   {
	   // A Page has no children to search, so its own lock state is the answer.
	   if (pc instanceof Page)
	   {
		   return pc.isLocked();
	   }
	   
	   boolean hasLockedChild = false;
	   // The loop stops at the first locked child. A locked non-Page child counts without its own
	   // children being searched.
	   for (Iterator<ProjectComponent> i = pc.getSubComponents().iterator(); (i.hasNext() && !hasLockedChild);)
	   {
		   ProjectComponent child = i.next();
		   if (child instanceof Page)
			   hasLockedChild = child.isLocked();
		   else if (child.isLocked())
			   hasLockedChild = child.isLocked();
		   else
			   hasLockedChild = AppCommander.hasChildLocks(child);
	   }
	   
	   return hasLockedChild;
   }
    
    /**
     * Unlock and unflatten all children of a parent.
     * 
     * @param pc		Parent of children to unlock.
     */
    public void unlockChildLocks(ProjectComponent pc)
    {
    	Iterator<ProjectComponent> iList = pc.getSubComponents().iterator();
    	while (iList.hasNext())
    	{
    		ProjectComponent child = iList.next();
    		child.setLocked(false);
    		
    		// Children are unlocked before their parent is unflattened. The pc passed in is
    		// neither unlocked nor unflattened.
    		if (!(child instanceof Page))
    			unlockChildLocks(child);
    		
    		doUnflattenPage(child);
    	}    	
    }
    
    /**
     * Lock the selected node and its children.
     */
    public void lockChildren()
    {
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null)
		{
			ProjectComponent p = nodeInfo.getNodeComponent();	
			p.setLocked(true);
			
			lockChildren(p);
			
			// Sets the dirty field directly and then refreshes the tree and command states to show
			// the new locks.
			projectDirty = true;
			app.getProjTree().getJTree().repaint();
			app.setCommandStates();
		}
	}
	
	/**
	 * Selection could include multiple objects.  Any other related objects are added
	 * and then all are grouped into a GroupObject.
	 */
	public void groupSelectedObjects()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		if (page == null) return;
		
		List<PageObject> objList = app.getCanvas().getSelectedObjects();
		// Grouping needs at least two selected objects. Otherwise nothing changes.
		if (objList == null || objList.size() < 2) return;
		
		GroupObject group = new GroupObject(page);
		
		ArrayList<PageObject> addLinks = new ArrayList<PageObject>();
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = objList.get(i);
			// Only shapes with an "id" pull in their linked text object. This keeps a shape and
			// its text in the same group. Text objects already selected are not added twice.
			if (obj.getPropertyValue("id") != null && obj instanceof ShapeObject)
			{
				TextObject tObj = ((ShapeObject) obj).getLinkedTextObject();
				if (tObj != null && !objList.contains(tObj))
					addLinks.add(tObj);
			}
		}
		if (addLinks.size() > 0)
		{
			for (PageObject obj : addLinks)
				objList.add(obj);
		}
		
		List<PageObject> list = page.getPageObjects();
		// Computed while the members are still in the page list: the index of the last selected
		// object minus the count, plus one. For example, a last member at index 9 with 4 members
		// gives 6. The group is inserted there after its members are taken in.
		int topIndex = list.indexOf(objList.get(objList.size() - 1)) - objList.size() + 1;
		
		// The member array is taken here because objList is the canvas selection list and is
		// cleared below. The edit is posted before any member is moved into the group.
		Undo_GroupEdit undoGroup = new Undo_GroupEdit(page, group, objList.toArray());
		app.getUndoSupport().postEdit(undoGroup);
		
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = objList.get(i);
			group.addToGroup(obj);
		}
		
		// Empties the canvas selection list before the group is inserted and selected on its own.
		objList.clear();
		page.insertPageObject(group, topIndex);
		
		try
		{
			group.init(app.getCanvas());
		}
		catch (Exception t)
		{
			ErrorHandler.handleError(t, "There was an error while grouping the selected objects.");
		}
		
		app.getCanvas().setSelectedObject(group);
		app.getAlbumEditPanel().selectPageObject(group);
		app.setProjectDirty();
		app.getCanvas().render(page);
	}
	
	/**
	 * If Selection contains a GroupObject, that object will be ungrouped and
	 * its member objects will be added as independent objects to the page.
	 */
	public void unGroupObjects()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		if (page == null) return;
		
		List<PageObject> objList = app.getCanvas().getSelectedObjects();
		if (objList == null) return;
		
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = objList.get(i);
			if (obj instanceof GroupObject)
			{
				GroupObject group = (GroupObject) obj;
				List<PageObject> list = group.getGroupObjects();

				// The loop runs over an array copy so that removeFromGroup can change the group
				// list while it runs.
				Object[] objs = list.toArray();
				// The ungroup edit is posted before the members are removed, while the group still
				// holds them.
				Undo_GroupEdit undoUngroup = new Undo_GroupEdit(page, group);
				app.getUndoSupport().postEdit(undoUngroup);
				
				for (Object member : objs)
				{
					group.removeFromGroup((PageObject) member);
					((PageObject) member).setSelected(true);
				}
				list.clear();
				group.clean();
				
				// The group is looked up by position only after it has been emptied and cleaned.
				int index = page.getPageObjects().indexOf(group);
				page.removePageObject(index);
			}
		}
		objList.clear();
		app.setProjectDirty();
		app.getCanvas().render(page);
	}
	
	/**
	 * Add a layer that simulates a shadow on a PageObject
	 * @param object PageObject
	 */
	public void addDropShadow(PageObject object)
	{
		String opacityKey = "shadowopacity";
		String blurKey = "blur";
		String colorKey = "shadow";
		String offsetXKey = "offsetx";
		String offsetYKey = "offsety";
		
		// default shadow offset
		Point shadowOffset = new Point(3, 4);
		if (object instanceof TextObject)
		{
			opacityKey = "textshadowopacity";
			colorKey = "textshadowcolor";
			offsetXKey = "textoffsetx";
			offsetYKey = "textoffsety";
			shadowOffset.setLocation(1, 2);
		}
		else if (object instanceof EmbellishObject)
		{
			opacityKey = "embellshadowopacity";
			blurKey = "embellshadowblur";
			colorKey = "embellshadowcolor";
			offsetXKey = "embellshadowoffsetx";
			offsetYKey = "embellshadowoffsety";
		}
		else if (object instanceof StampObject)
		{
			// stamps keep the default preference keys
		}
		else if (object instanceof ShapeObject)
		{
			opacityKey = "shapeshadowopacity";
			blurKey = "shapeshadowblur";
			colorKey = "shapeshadowcolor";
			offsetXKey = "shapeshadowoffsetx";
			offsetYKey = "shapeshadowoffsety";
		}
		
		// Preference values must be plain integers, or Integer.valueOf throws
		// NumberFormatException. A missing key keeps the default offset: 3,4, or 1,2 for text.
		String str =  Prefs.getInstance().getProperty(offsetXKey);
		if (str != null)
		{
			shadowOffset.x = Integer.valueOf(str);
		}
		str = Prefs.getInstance().getProperty(offsetYKey);
		if (str != null)
		{
			shadowOffset.y = Integer.valueOf(str);
		}
		
		Color color = Color.black;
		str = Prefs.getInstance().getProperty(colorKey);
		if (str != null)
		{
			// The colour preference is a packed RGB int, and any alpha bits are ignored. For
			// example, 16711680 (0xFF0000) gives red.
			color = new Color(Integer.valueOf(str));				
		}
		
		// default shadow opacity
		float opacity = 0.65f;
		str = Prefs.getInstance().getProperty(opacityKey);
		if (str != null)
		{
			// Opacity is stored as a percentage. For example, "65" gives 0.65.
			opacity = (Integer.valueOf(str)) / 100f;
		}
		
		float blur = 7.0f;
		str = Prefs.getInstance().getProperty(blurKey);
		if (str != null)
		{
			blur = Float.valueOf(str);
		}
		
		// Whatever type-specific keys were read, the values are always written to the same shared
		// property names.
		object.setPropertyValueInt("offsetx", shadowOffset.x);
		object.setPropertyValueInt("offsety", shadowOffset.y);
		
		object.setPropertyValueInt("shadowred", color.getRed());
		object.setPropertyValueInt("shadowgreen", color.getGreen());
		object.setPropertyValueInt("shadowblue", color.getBlue());
		
		object.setPropertyValueDouble("shadowopacity", opacity);		
		object.setPropertyValueBoolean("shadow", true);
		
		if (object instanceof TextObject == false)
			object.setPropertyValueDouble("blur", blur / 100f);
		if (object instanceof ImageObject)
			object.setPropertyValueBoolean("dropShadow", true);
	}
	
	/**
	 * Validate the ProjectComponent and, if problems are found, display an Error
	 * Report dialog.
	 * @param pc ProjectComponent to check
	 * @return  true if there are no problems that require fixes
	 */
	public boolean checkPageForProblems(ProjectComponent pc)
	{
    	LogMessage lm;
    	boolean valid = false;
    	
    	lm = pc.validate();
    	
    	// A null log means nothing was found. A log with no required fixes still shows the report
    	// but returns true.
    	if (lm == null)
    	{
    		valid = true;
    	}
    	else
    	{
			StringBuilder mText = new StringBuilder("");
    		
			mText.append("<html><title>Error Report</title>");
    		mText.append("<body>");

			if (lm.hasRequired())
			{
				mText.append("<h3>There are problems on this page/section that invalidate the lock state.  " +
						"It cannot be locked until required fixes are made.</h3>");
			}
			else
			{
				valid = true;
			}

			mText.append(lm.toHtml());
    		mText.append("</body></html>");

			PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
            phd.setHtmlText(mText.toString());		
    		phd.setLocationRelativeTo(app.getFrame());
    		phd.setVisible(true);
    	}

    	return valid;
	}
	
	/**
	 * The Project Tree can be navigated with cursor keys
	 * @param code int keyevent code ( KeyEvent.VK_UP, VK_DOWN, VK_LEFT, VK_RIGHT )
	 * @param modifiers int (ctrl/meta key)
	 */
	public void doAdjustTreeSelection(int code, int modifiers)
	{
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// Navigation only happens while the menu shortcut modifier is held (Ctrl, or Command on
		// macOS).
		if ((modifiers & menuKey) != 0)
		{
			JTree projTree = app.getProjTree().getJTree();
			int row = projTree.getLeadSelectionRow();

			switch (code)
			{
				case KeyEvent.VK_UP:
					// Up from the first row wraps to the last row, because row becomes
					// getRowCount() and then row - 1 is selected.
					if (row == 0)
						row = projTree.getRowCount();
					projTree.setSelectionRow(row - 1);
					projTree.scrollRowToVisible(row - 1);
					break;
				case KeyEvent.VK_DOWN:
					// Down from the last row wraps to row 0, because row becomes -1 and then row +
					// 1 is selected.
					if (row == (projTree.getRowCount() - 1)) 
						row = -1;
					projTree.setSelectionRow(row + 1);
					projTree.scrollRowToVisible(row + 1);
					break;
				case KeyEvent.VK_RIGHT:
					projTree.expandRow(row);
					break;
				case KeyEvent.VK_LEFT:
					projTree.collapseRow(row);
					break;
			}			
		}
	}
	
	
	/**
	 * Create a copy of a PageObject
	 * @param obj PageObject to copy
	 * @param parentComp ProjectComponent parent of obj
	 * @return new PageObject copy
	 */
	public PageObject copyPageObject(PageObject obj, ProjectComponent parentComp)
	{
		PageObject copy = null;
		
		if (obj != null)
		{
			try
			{
				// Every PageObject subclass that is copied needs a public constructor taking a
				// ProjectComponent. Otherwise the error is reported and null is returned.
				Constructor<? extends PageObject> constructor = obj.getClass().getConstructor(new Class[] { ProjectComponent.class });
				copy = (PageObject) constructor.newInstance(parentComp);
			}
			catch (Exception ex)
			{
				ErrorHandler.handleError(ex);
			}
		}
		
		if (copy != null)
		{
			obj.copyPropertiesTo(copy);
			copy.setLocked(obj.isLocked());
			String fName = obj.getPropertyValue("fileName");
			if (fName != null)
			{
				File origFile = null;
	
				// A modified text object's file is read from the temp folder. Every other file is
				// read from the object folder. The copy always gets a newly generated name in the
				// object folder with the same extension.
				if (obj instanceof TextObject && obj.modified)
					origFile = new File(projUtils.getProjectTempFolder(), fName);
				else
					origFile = new File(projUtils.getProjectObjectFolder(), fName);
					
				File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(fName)));
							
				if (origFile.exists())
				{
					if (obj instanceof ImageObject)
					{
						ImageObject iObj = (ImageObject) obj;
		
						if (iObj.modifyHiresImage != null && iObj.modifyHiresImage.isAlive())
						{
							try
							{
								// Waits for the hires modification thread to finish before reading
								// the file. If the wait is interrupted, copying goes ahead anyway.
								iObj.modifyHiresImage.join();
							}
							catch (InterruptedException ex)
							{}
						}
						
						// After the wait, the file name is read again and both paths are rebuilt,
						// always from the object folder.
						fName = obj.getPropertyValue("fileName");
						origFile = new File(projUtils.getProjectObjectFolder(), fName);
						localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(fName)));
							
						String filename = null;
						try
						{
							filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
							copy.setPropertyValue("fileName", filename);
						}
						catch (Exception t)
						{
							ErrorHandler.handleError(t, "There was an error copying the selected page object(s) to the clipboard.");
						}
							
						// The crop values are set both as properties and as fields on the copy.
						copy.setPropertyValueInt("sX", ((ImageObject) obj).sX);
						copy.setPropertyValueInt("sY", ((ImageObject) obj).sY);
						copy.setPropertyValueInt("sW", ((ImageObject) obj).sW);
						copy.setPropertyValueInt("sH", ((ImageObject) obj).sH);
		
						((ImageObject) copy).sX = ((ImageObject) obj).sX;
						((ImageObject) copy).sY = ((ImageObject) obj).sY;
						((ImageObject) copy).sW = ((ImageObject) obj).sW;
						((ImageObject) copy).sH = ((ImageObject) obj).sH;
						
						String hiresFname = iObj.getPropertyValue("hiresFileName");
						// The hires file is only copied when the main image copy produced a file
						// name.
						if (hiresFname != null && filename != null)
						{
							File hiresFile = new File(projUtils.getProjectObjectFolder(), hiresFname);
							copy.copyHiresFile(hiresFile);
						}
					}
					else if (obj instanceof EmbellishObject)
					{
						// make sure hires file exists before copying
						PageObject.CopyHiresImageThread copyHiresThread = obj.getHiResImageThread();
						// Waits for the object's hires copy thread so the hires file is complete
						// before it is copied.
						if (copyHiresThread != null && copyHiresThread.isAlive())
						{
							try
							{
								copyHiresThread.join();
							}
							catch (InterruptedException ex)
							{}
						}
						
						String filename = null;
						try
						{
							filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
							copy.setPropertyValue("fileName", filename);
						}
						catch (Exception t)
						{
							ErrorHandler.handleError(t, "There was an error copying the selected page object(s) to the clipboard.");
						}
							
						String hiresFname = obj.getPropertyValue("hiresFileName");
						if (hiresFname != null && filename != null)
						{
							File hiresFile = new File(projUtils.getProjectObjectFolder(), hiresFname);
							copy.copyHiresFile(hiresFile);
						}
					}
					else
					{
						FileUtils.copyFile(origFile, localFile);
						copy.setPropertyValue("fileName", localFile.getName());
					}
				}
			}
			else
			{
				// Groups have no file of their own. Each member is copied recursively with the
				// same parent component and added to the copy's group list.
				if (obj instanceof GroupObject)
				{
					GroupObject group = (GroupObject) obj;
					List<PageObject> list = group.getGroupObjects();
					
					Object[] objs = list.toArray();
					for (Object member : objs)
					{
						PageObject groupedObj = (PageObject) member;
						PageObject innerCopy = copyPageObject(groupedObj, parentComp);
						((GroupObject) copy).getGroupObjects().add(innerCopy);
					}
				}
			}
		}
		return copy;
	}
	
	/**
	 * Apply a ShadowEffect to all objects of a particular type
	 * @param type Class to use as filter to retrieve only objects of this Class
	 * @param pc ProjectComponent to search
	 * @param color Color of shadow
	 * @param offset Point offset of shadow
	 * @param enable  true to draw shadow, otherwise no shadow is drawn (default)
	 * @param blur float blur factor 
	 * @param opacity float opacity of shadow
	 */
	public void applyShadowToAll(Class<?> type, ProjectComponent pc, Color color, 
			Point offset, boolean enable, float blur, float opacity)
	{
		if (!pc.isLocked())
		{
			for (PageObject obj : pc.getPageObjects())
			{
				// A null type matches every object. Groups are always entered, and their members
				// are filtered by type. Backgrounds, text art, theme elements and locked objects
				// are skipped.
				if ((type == null || type.isInstance(obj)) || (obj instanceof GroupObject))
				{
					if (obj instanceof BackgroundObject) continue;
					if (obj instanceof TextArtObject) continue;
					if (obj.getPropertyValueBoolean("themeElement") || obj.isLocked()) continue;
	
					if (obj instanceof GroupObject)
					{
						ArrayList<PageObject> groupList = new ArrayList<PageObject>();
	
						((GroupObject) obj).getObjectsOfType(type, groupList);
						for (PageObject inner : groupList)
						{
							if (inner instanceof TextArtObject) continue;
							inner.setPropertyValueBoolean("dropShadow", enable);
							inner.setPropertyValueBoolean("shadow", enable);
							inner.setPropertyValueInt("shadowred", color.getRed());
							inner.setPropertyValueInt("shadowgreen", color.getGreen());
							inner.setPropertyValueInt("shadowblue", color.getBlue());
							inner.setPropertyValueDouble("shadowopacity", opacity);
							// Blur is stored exactly as passed, so callers must pass it already
							// scaled. This differs from addDropShadow, which divides by 100.
							inner.setPropertyValueDouble("blur", blur);
							inner.setPropertyValueInt("offsetx", offset.x);
							inner.setPropertyValueInt("offsety", offset.y);
							inner.setInitFlag(false);
						}
					}
					else
					{
						obj.setPropertyValueBoolean("dropShadow", enable);
						obj.setPropertyValueBoolean("shadow", enable);
						obj.setPropertyValueInt("shadowred", color.getRed());
						obj.setPropertyValueInt("shadowgreen", color.getGreen());
						obj.setPropertyValueInt("shadowblue", color.getBlue());
						obj.setPropertyValueDouble("shadowopacity", opacity);
						obj.setPropertyValueDouble("blur", blur);
						obj.setPropertyValueInt("offsetx", offset.x);
						obj.setPropertyValueInt("offsety", offset.y);
						obj.setInitFlag(false);
					}

					pc.redraw = true;
				}
			}
		}

		// Subcomponents are processed even when pc itself is locked. Every level of the recursion
		// marks the project dirty and renders the canvas.
		for (ProjectComponent next : pc.subComponents)
		{
			applyShadowToAll(type, next, color, offset, enable, blur, opacity);
		}

		projectDirty = true;
		app.getCanvas().render();
	}
	
	/**
	 * Apply a Matte effect to all objects of a particular type
	 * @param objClass Class to use for filter
	 * @param pc ProjectComponent
	 * @param color Color of matte
	 * @param width int width in pixels
	 * @param enable  true to draw matte, false to erase
	 */
	public void applyMatteToAllObjectsOfType(Class<? extends PageObject> objClass, ProjectComponent pc, Color color, int width, boolean enable)
	{
		// Only pc's own objects are changed; there is no recursion into subcomponents. Locked
		// objects and locked groups are skipped.
		for (PageObject obj : pc.getPageObjects())
		{
			if (obj instanceof GroupObject && !obj.isLocked())
			{
				ArrayList<PageObject> groupList = new ArrayList<PageObject>();
				((GroupObject) obj).getObjectsOfType(objClass, groupList);
				
				for (PageObject inner : groupList)
				{
					if (objClass.equals(ImageObject.class))
					{
						inner.setPropertyValueBoolean("matte", enable);
						inner.setPropertyValueInt("mattered", color.getRed());
						inner.setPropertyValueInt("mattegreen", color.getGreen());
						inner.setPropertyValueInt("matteblue", color.getBlue());
						inner.setPropertyValueInt("mattewidth", width);
						inner.clean();
					}
					else if (objClass.equals(ShapeObject.class))
					{
						// For shapes the enable flag is not used: thickness and the packed RGB
						// colour are always written.
						inner.setPropertyValueInt("outlineThickness", width);
						inner.setPropertyValueInt("outlineColor", color.getRGB());
					}
				}
			}
			else if (objClass.isInstance(obj) && !obj.isLocked())
			{
				if (obj instanceof ImageObject)
				{
					obj.setPropertyValueBoolean("matte", enable);
					obj.setPropertyValueInt("mattered", color.getRed());
					obj.setPropertyValueInt("mattegreen", color.getGreen());
					obj.setPropertyValueInt("matteblue", color.getBlue());
					obj.setPropertyValueInt("mattewidth", width);
					obj.clean();
				}
				else if (obj instanceof ShapeObject)
				{
					obj.setPropertyValueInt("outlineThickness", width);
					obj.setPropertyValueInt("outlineColor", color.getRGB());
				}
			}
		}

		// The component is only marked for redraw here. Nothing is rendered.
		pc.redraw = true;
		projectDirty = true;
	}

	public void doRemoveShadows()
	{
		doRemoveShadows(null);
	}
	/**
	 * Ask whether to remove the shadows from the selected objects, this page
	 * or all pages, and remove them accordingly
	 */
	public void doRemoveShadows(Class<? extends PageObject> objClass)
	{
		List<PageObject> objs = app.getCanvas().getSelectedObjects();
		if (objs == null)
			objs = new ArrayList<PageObject>();

		String objStr = Res.get("Objects_low");
        if (objClass != null)
        {
            if (objClass == ShapeObject.class)
                objStr = Res.get("ShapeObs");
            else if (objClass == EmbellishObject.class)
                objStr = Res.get("EmbellishObs");
            else if (objClass == StampObject.class)
                objStr = Res.get("StampObs");
            else if (objClass == TextObject.class)
                objStr = Res.get("TextObs");
            else if (objClass == ImageObject.class)
                objStr = Res.get("ImageObs");
        }

		Object[] strings = { Res.get("Selected"), Res.get("ThisPage"), Res.get("AllPages") };
		String message;
        if (objs.size() > 0)
            message = "RemoveSelectedShadows";
        else
            message = "RemoveAllShadows";

        String msg = Utility.formatRes(message, objStr, strings[0], strings[1], strings[2]);

		int result;
		Object[] options;
		// The "Selected" option is only offered when something is selected. With three options,
		// index 2 is Cancel.
		if (objs.size() > 0)
			options = new String[4];
		else
			options = new String[3];
		// Options run in reverse order of strings: 0 is all pages, 1 is this page, 2 is selected,
		// and the last is Cancel.
		options[0] = strings[2];
		options[1] = strings[1];
		options[2] = strings[0];
		options[options.length - 1] = Res.get("Cancel");

		result = JOptionPane.showOptionDialog(app.getFrame(), msg, "", 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[options.length - 1]);

		// A negative result means the dialog was closed without a choice.
		if (result != options.length - 1 &&	result >= 0)
		{
			// The current rendering must be a Page, or this cast fails.
			Page page = (Page) app.getCanvas().getCurrentRendering();
			if (result == 0)
			{

				// "All pages" starts from the current page's parent component.
				removeAllShadows(page.getParent(), objClass);
				app.getPageTable().repaintAllSlides();
			}
			else if (result == 1)
			{
				removeAllShadows(page, objClass);
			}
			else if (result == 2)
			{
				for (int i = 0; i < objs.size(); i++)
				{
					PageObject obj = objs.get(i);
					if (objClass == null || objClass.isInstance(obj))
					{
						removeShadow(obj);
						page.redraw = true;
					}
				}
				app.getCanvas().render();
			}
			app.setProjectDirty();
		}
	}
	
	public void removeAllShadows(ProjectComponent pc, Class<?> objClass)
	{
		for (PageObject obj : pc.getPageObjects())
		{
			// This uses the same type and group filter as applyShadowToAll. Backgrounds, text art
			// and theme elements are not skipped here, and only locked objects are.
			if ((objClass == null || objClass.isInstance(obj)) || (obj instanceof GroupObject))
			{
				if (obj.isLocked()) continue;
				
				if (obj instanceof GroupObject)
				{
					ArrayList<PageObject> groupList = new ArrayList<PageObject>();
					((GroupObject) obj).getObjectsOfType(objClass, groupList);
					for (PageObject inner : groupList)
					{
						removeShadow(inner);
					}
				}
				else
				{
					removeShadow(obj);
				}
	
				pc.redraw = true;
			}
		}

		for (ProjectComponent next : pc.subComponents)
		{
			removeAllShadows(next, objClass);
		}
		
		projectDirty = true;
		app.getCanvas().render();
		
	}


	/**
	 * Lock every enabled sub component of a ProjectComponent.  The recursion
	 * does not descend below Pages.
	 */
		
	public void lockChildren(ProjectComponent pc)
	{
		for (ProjectComponent child: pc.getSubComponents())
		{
			if (child.isEnabled())
				child.setLocked(true);
			// Disabled children are not locked but are still descended into. Recursion stops at
			// Pages.
			if (child instanceof Page == false)
				lockChildren(child);
		}
	}

    /**
     * Remove the shadow for the object.
     *
     * @param obj
     */
    public void removeShadow(PageObject obj)
    {
        // Every object loses "shadow"; the three types below also lose "dropShadow", and
        // setDropShadow runs only when a shadow object exists.
        obj.setPropertyValueBoolean("shadow", false);

        if (obj instanceof ImageObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((ImageObject) obj).shadowObject != null)
                ((ImageObject) obj).setDropShadow(false);
        }
        else if (obj instanceof EmbellishObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((EmbellishObject) obj).shadowObject != null)
                ((EmbellishObject) obj).setDropShadow(false);
        }
        else if (obj instanceof StampObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((StampObject) obj).shadowObject != null)
                ((StampObject) obj).setDropShadow(false);
        }
    }

    /**
     * do remove mattes.
     * @param objClass Image or Shape classes
     */
    public void doRemoveMattes(Class<? extends PageObject> objClass)
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // A null selection is treated as empty, so only the page-wide choices are offered.
        if (objs == null)
            objs = new ArrayList<PageObject>();

        // Any class other than ImageObject selects the shape texts, e.g. "RemoveAllMats.shapes".
        String ext = objClass.equals(ImageObject.class) ? ".photos" : ".shapes";
        String message;

        if (objs.size() > 0)
            message = Res.get("RemoveSelectedMats" + ext);
        else
            message = Res.get("RemoveAllMats" + ext);

        Object[] strings = {Res.get("Selected"), Res.get("ThisPage"),
                Res.get("AllPages")};

        // Insert the option names in the message.
        String msg = Utility.format(message, strings);

        Object[] options;

        if (objs.size() > 0)
            options = new String[4];
        else
            options = new String[3];

        // The buttons are filled in reverse of the names in the message, so a result of 0 means
        // all pages, 1 this page and 2 the selection. The next step overwrites the last slot with
        // Cancel, which drops the "Selected" button when nothing is selected and only three slots
        // exist.
        options[0] = strings[2];
        options[1] = strings[1];
        options[2] = strings[0];

        options[options.length - 1] = Res.get("Cancel");

        int result = JOptionPane.showOptionDialog(app.getFrame(),
                msg, "", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[options.length - 1]);

        // A negative result comes from closing the dialog without pressing a button, and is
        // treated like Cancel.
        if ((result == (options.length - 1)) || (result < 0))
            return;

        Page page = (Page) app.getCanvas().getCurrentRendering();

        if (result == 0)
        {
            // The parent of the current page is the start point, so its other pages and everything
            // beneath them are included; all slides are repainted since many can change.
            removeAllMattes(objClass, page.getParent());
            app.getPageTable().repaintAllSlides();
        }
        else if (result == 1)
        {
            // Only the current page is searched, plus any subcomponents it has.
            removeAllMattes(objClass, page);
        }
        else
        {
            // If the user made a selection, remove mattes from the
            // selection.
            for (int i = 0; i < objs.size(); i++)
            {
                PageObject obj = objs.get(i);

                if (objClass.isInstance(obj))
                {
                    if (obj instanceof ImageObject)
                    {
                        if (obj.getPropertyValue("matte") != null)
                        {
                            ((ImageObject) obj).setMatte(false);

                            // With the matte removed, the shadow is resized to the image's current
                            // boundary.
                            Rectangle r = obj.getBoundary();
                            ((ImageObject) obj).setShadowWidthHeight(r.width,
                                    r.height);
                            page.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof ShapeObject)
                    {
                        // Shapes lose their outline and get their shadow reset whether or not they
                        // had a matte, and the page is always marked for redraw.
                        obj.removeProperty("outlineThickness");
                        obj.removeProperty("outlineColor");
                        ((ShapeObject) obj).resetShadow();
                        page.redraw = true; // Need to redraw the page
                    }
                }
            }

            app.getCanvas().render();
        }

        // Marked dirty even when nothing in the selection matched.
        app.setProjectDirty();
    }

    /**
     * This method recursively looks through the project and removes all the
     * mattes for the specified class.
     *
     * @param pc the ProjectComponent to search
     */
    public void removeAllMattes(Class<? extends PageObject> objClass, ProjectComponent pc)
    {
        // Unlocked groups are searched through getObjectsOfType; a locked group is passed over
        // with everything inside it. Grouped images are skipped when locked.
        for (PageObject obj : pc.getPageObjects())
        {
            // If the object is an unlocked group, then look in the grouped objects.
            if ((obj instanceof GroupObject) && !obj.isLocked())
            {
                ArrayList<PageObject> groupList = new ArrayList<PageObject>();

                ((GroupObject) obj).getObjectsOfType(objClass, groupList);

                for (PageObject o : groupList)
                {
                    if (o instanceof ImageObject)
                    {
                        if (!o.isLocked())
                        {
                            if (o.getPropertyValue("matte") != null)
                            {

                                ((ImageObject) o).setMatte(false);

                                Rectangle r = o.getBoundary();
                                ((ImageObject) o).setShadowWidthHeight(r.width, r.height);
                                pc.redraw = true; // Need to redraw the page
                            }
                        }
                    }
                    else if (o instanceof ShapeObject)
                    {
                        o.removeProperty("outlineThickness");
                        o.removeProperty("outlineColor");
                        ((ShapeObject) o).resetShadow();
                        pc.redraw = true; // Need to redraw the page
                    }
                }
            }
            else if (objClass.isInstance(obj))
            {
                if (!obj.isLocked())
                {
                    if (obj instanceof ImageObject)
                    {
                        if (obj.getPropertyValue("matte") != null)
                        {

                            ((ImageObject) obj).setMatte(false);

                            Rectangle r = obj.getBoundary();
                            ((ImageObject) obj).setShadowWidthHeight(r.width, r.height);

                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof ShapeObject)
                    {
                        obj.removeProperty("outlineThickness");
                        obj.removeProperty("outlineColor");
                        ((ShapeObject) obj).resetShadow();
                        pc.redraw = true; // Need to redraw the page
                    }
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
            removeAllMattes(objClass, next);

        // Runs once for every component visited, not only at the top of the recursion.
        projectDirty = true;
        app.getCanvas().render();
    }

    /**
     * Figure out which font, size, style, and color to preset.
     */
    public void chooseProjectFont()
    {
        PageObject obj = app.getCanvas().getSelectedObject();

        // If a single non-text object is selected, obj ends up null; a text object is searched for
        // only when several objects are selected.
        if ((obj != null) && !(obj instanceof TextObject))
        {
            // Selected object was not a TextObject. Search selected
            // objects for a TextObject instead.
            obj = null;

            List<PageObject> objs = app.getCanvas().getSelectedObjects();

            if (objs.size() > 1)
            {
                for (int i = 0; ((i < objs.size()) && (obj == null)); i++)
                {
                    PageObject o = objs.get(i);

                    if (o instanceof TextObject)
                        obj = o;
                }
            }
        }

        ChangeFontDlg dlg = new ChangeFontDlg(app.getFrame(), obj);
        dlg.setLocationRelativeTo(app.getCanvas());
        dlg.setVisible(true);

        // With no project the dialog is still shown, but nothing is applied.
        if (dlg.success && (project != null))
        {
            // Check if we have anything to do.
            boolean change = false;

            String fontName = dlg.getChosenFont();

            // A value counts as chosen when the name has more than one character, the size is
            // positive, the style is not negative or the color is set. If none holds, nothing is
            // changed.
            if ((fontName != null) && (fontName.length() > 1))
                change = true;

            float fontSize = dlg.getChosenSize();

            if (fontSize > 0)
                change = true;

            int fontStyle = dlg.getChosenStyle();

            if (fontStyle >= 0)
                change = true;

            Color fontColor = dlg.getChosenColor();

            if (fontColor != null)
                change = true;

            if (change)
            {
                // Set font information for all text objects.
                setAllTextObjectFonts(project, fontName, fontSize, fontStyle,
                    fontColor);

                app.setProjectDirty();
                // The font change is not posted as an edit, so the whole history is dropped rather
                // than leaving earlier edits to replay over the changed text.
                app.getUndoManager().discardAllEdits(); // no undo after fonts
                app.refreshUndoRedo();

                ProjectComponent page = app.getCanvas().getCurrentRendering();
                // Assumes a page is being rendered; page images under its parent are redrawn where
                // changed.
                app.getPageTable().redrawAllChangedPageImages(page.getParent());
                app.getCanvas().render();
            }
        }

        dlg.dispose();
    }

    /**
     * This method will set the font given for all page objects of type
     * TextObject through out the hierarchy. Parameters set as 0 or null will
     * remain unchanged for the object that the paramater is being set..
     *
     * @param pc the base ProjectComponent
     * @param name the font name
     * @param size the font size
     * @param style the font size style
     * @param color the font color
     */
    public void setAllTextObjectFonts(ProjectComponent pc,
        String name, float size, int style, Color color)
    {
        // A locked component keeps its own objects unchanged, but the recursion below still runs,
        // so unlocked pages under a locked category are updated.
        if (!pc.isLocked())
        {
            for (PageObject obj : pc.getPageObjects())
            {
                if (!obj.isLocked())
                {
                    // A shape's text is reached through its linked TextObject.
                    if (obj instanceof ShapeObject)
                    {
                        TextObject text = ((ShapeObject) obj).getLinkedTextObject();

                        if (text != null)
                        {
                            text.setObjectFont(name, size, style, color);
                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof TextObject)
                    {
                        ((TextObject) obj).setObjectFont(name, size, style, color);
                        pc.redraw = true; // Need to redraw the page
                    }
                    else if (obj instanceof GroupObject)
                    {
                        ArrayList<PageObject> groupList = new ArrayList<PageObject>();

                        ((GroupObject) obj).getObjectsOfType(TextObject.class, groupList);

                        // The list holds only TextObjects, so the cast holds. Grouped text is
                        // changed even when locked, as long as its group is not.
                        for (PageObject inner : groupList)
                        {
                            ((TextObject) inner).setObjectFont(name, size, style, color);
                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
            setAllTextObjectFonts(next, name, size, style, color);
    }

    /**
     * This method applies a transition to all the categories in
     * a ProjectComponent.
     * param pComp the base ProjectComponent
     * param transition the value of the transition to be applied to all categories
     */
    public void ApplyTransitionToAllSections(ProjectComponent pComp, int transition)
    {
        // Only categories directly under pComp are set here; the recursion reaches deeper levels,
        // and pComp itself is never set.
        List<ProjectComponent> list = pComp.getSubComponents();
                
        for (Iterator<ProjectComponent> i = list.iterator(); i.hasNext();) 
        {
            ProjectComponent subComp = i.next();
            if(subComp instanceof Category)
                subComp.setPropertyValueInt("pageTransition", transition);
        }
        
        for(ProjectComponent next:pComp.subComponents)            
            ApplyTransitionToAllSections(next, transition);
        
        projectDirty = true;
    }

    /**
     * attach selected objects.
     */
    public void attachSelectedObjs()
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Need 2 to link.
        if (objs.isEmpty() || (objs.size() != 2))
        {
        }
        else
        {
            // Find an unused ID.
            String strID = project.generateUniquePageId();

            // An id of 0 is the unattached marker tested below, so a generated "0" is replaced by
            // drawing once more. The id must parse as an int or parseInt throws.
            if (strID.equals("0"))
                strID = project.generateUniquePageId();

            int id = Integer.parseInt(strID);

            PageObject obj1 = objs.get(0);
            PageObject obj2 = objs.get(1);

            // Both objects should not already have id's.
            if ((obj1.getPropertyValueInt("id") != 0) ||
                    (obj2.getPropertyValueInt("id") != 0))
            {
            }
            else if (((obj1 instanceof ShapeObject) &&
                    (obj2 instanceof TextObject)) ||
                    ((obj1 instanceof TextObject) &&
                    (obj2 instanceof ShapeObject)))
            {
                // The undo edits are built before the id and lock change, so they hold the state
                // from before the attach.
                CompoundEdit multiUndo = new CompoundEdit();

                if (obj1 instanceof TextObject)
                    multiUndo.addEdit(new Undo_Lock(obj1));

                multiUndo.addEdit(new Undo_PropertyEdit(obj1, "Attach",
                        "id", null));

                if (obj2 instanceof TextObject)
                    multiUndo.addEdit(new Undo_Lock(obj2));

                multiUndo.addEdit(new Undo_PropertyEdit(obj2, "Attach",
                        "id", null));

                multiUndo.end(); // ends everything recorded
                app.getUndo().postEdit(multiUndo);

                obj1.setSelected(false);
                obj1.setPropertyValueInt("id", id);

                obj2.setSelected(false);
                obj2.setPropertyValueInt("id", id);

                // Only the text half of the pair is locked; the shape stays unlocked.
                if (obj1 instanceof TextObject)
                    obj1.setLocked(true);
                else
                    obj2.setLocked(true);
                    
                projectDirty = true;
                app.setToolbarsForSelection();
                app.getCanvas().render();
            }
        }
    }

    /**
     * detach text from shape and text.
     */
    public void detachSelectedObj()
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Need 1 to unlink.
        if (objs.isEmpty() || (objs.size() != 1))
        {
        }
        else
        {
            // Only a single selected shape can be detached; a lone text object does nothing here.
            PageObject shape = objs.get(0);

            // We only allow detaching from shapes.
            if (shape instanceof ShapeObject)
            {
                TextObject textObject = ((ShapeObject) shape).getLinkedTextObject();

                if (textObject != null)
                {
                    // Remove the id properties from
                    // the text and linked object in a
                    // detach bundle.
                    int id = textObject.getPropertyValueInt("id");

                    CompoundEdit multiUndo = new CompoundEdit();
                    // Undo edits are recorded before the id and lock change so they hold the
                    // attached state.
                    multiUndo.addEdit(new Undo_Lock(textObject));
                    multiUndo.addEdit(new Undo_PropertyEdit(textObject, "Detach",
                            "id", id));
                    multiUndo.addEdit(new Undo_PropertyEdit(shape, "Detach",
                            "id", id));
                    multiUndo.end();
                    app.getUndo().postEdit(multiUndo);

                    textObject.removeProperty("id");
                    textObject.setLocked(false);
                    textObject.setSelected(true); // Helps toolbars
                }

                // The shape's id is cleared even when no linked text was found.
                shape.removeProperty("id");
                
                projectDirty = true;
                app.setToolbarsForSelection();
                app.getCanvas().render();
            }
        }
    }

    /*
     ************************************************************************
     *                            PROJECT LINKS
     ************************************************************************
    */

    /**
     * Search the project looking for the pageID.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the link to search for
     *
     * @return <code>true</code> if a links exists,
     *         <code>false</code> otherwise
     */
    public boolean checkForLinksToPage(ProjectComponent pc, String pageID)
    {
        // Only each component's own objects are checked; links inside groups are not looked at,
        // and disabled subcomponents are skipped with everything beneath them.
        for (PageObject obj : pc.getPageObjects())
        {
            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == LinkObject.pageType)
                {
                    String data = obj.getPropertyValue("link");

                    // pageID must not be null; a link without a "link" value never matches.
                    if (pageID.equals(data))
                        return true;
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
        {
            if (next.isEnabled())
            {
                boolean referenced = false;
                referenced = checkForLinksToPage(next, pageID);

                if (referenced)
                    return true;
            }
        }

        return false;
    }

    /**
     * Search the project looking for the pageID to modify.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the link to search for
     */
    private void modifyLinksToPage(ProjectComponent pc, String pageID,
        String newPageID)
    {
        for (PageObject obj : pc.getPageObjects())
        {
            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == LinkObject.pageType)
                {
                    String data = obj.getPropertyValue("link");

                    if (pageID.equals(data))
                    {
                        obj.setPropertyValue("link", newPageID);
                        logger.info("Changing link on: " + pc.getName() +
                            " from: " + pageID + " to: " + newPageID);
                    }
                }
            }
            else if (obj instanceof GroupObject)
            {
                modifyGroupedLinksToPage(obj, pageID, newPageID);
            }
        }

        // Unlike the check and remove searches, this recursion also enters disabled components.
        for (ProjectComponent projectComponent : pc.subComponents)
            modifyLinksToPage(projectComponent, pageID, newPageID);
    }

    /**
     * @param gObj
     */
    private void modifyGroupedLinksToPage(PageObject gObj, String pageID,
        String newPageID)
    {
        if (gObj instanceof GroupObject)
        {
            List<PageObject> gList = ((GroupObject) gObj).getGroupObjects();

            for (PageObject pageObject : gList)
            {
                if (pageObject instanceof LinkObject)
                {
                    if (pageObject.getPropertyValueInt("type") == LinkObject.pageType)
                    {
                        String data = pageObject.getPropertyValue("link");

                        if (pageID.equals(data))
                        {
                            pageObject.setPropertyValue("link", newPageID);
                            logger.info("Changing grouped link on: " +
                                gObj.getParentComponent().getName() + " from: " +
                                pageID + " to: " + newPageID);
                        }
                    }
                }
                else if (pageObject instanceof GroupObject)
                {
                    modifyGroupedLinksToPage(pageObject, pageID, newPageID);
                }
            }
        }
    }

    /**
     * Remove links to components
     *
     * @param pc the ProjectComponent to search
     */
    public void removeLinksToPC(ProjectComponent pc)
    {
        // Only direct, enabled Page children are handled, and links to each are searched for in
        // the whole project rather than under pc.
        for (ProjectComponent projectComponent : pc.subComponents)
        {
            if (projectComponent.isEnabled() && (projectComponent instanceof Page))
                removeLinksToPage(project, projectComponent.getPropertyValue("id"));
        }
    }

    /**
     * Remove links that point to pageID by looking at all the components in the
     * project.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the page link to remove
     */
    public void removeLinksToPage(ProjectComponent pc, String pageID)
    {
        List<PageObject> list = pc.getPageObjects();

        // Iterate from higher to lower.  This allows the indexes of
        // elements greater than a removed element to be unchanged.
        for (int index = list.size() - 1; index >= 0; index--)
        {
            PageObject obj = list.get(index);

            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == LinkObject.pageType)
                {
                    String data = obj.getPropertyValue("link");

                    if (pageID.equals(data))
                    {
                        // LinkIcons which linked to the page removed.
                        pc.removePageObject(index);
                    }
                }
            }
        }

        for (ProjectComponent projectComponent : pc.subComponents)
        {
            if (projectComponent.isEnabled())
                removeLinksToPage(projectComponent, pageID);
        }
    }

    /*
     ************************************************************************
     *                              TREE METHODS
     ************************************************************************
    */

    /**
     * This method enables the current ProjectComponent and all its parents.
     *
     * @param p the ProjectComponent to enable
     */
    public static void enableHierarchy(ProjectComponent p)
    {
        // The loop stops at a component with no parent, so the root itself is never enabled.
        while ((p != null) && (p.getParent() != null))
        {
            p.setEnabled(true);
            p = p.getParent();
        }
    }

    /**
     * Return true if a category has an unlocked project component.
     *
     * @param pc must be a category
     *
     * @return whether an enabled, unlocked component was found
     */
    public boolean hasUnlockedProjComp(ProjectComponent pc)
    {
        boolean hasUnLocked = false;

        // Stops at the first enabled, unlocked component. Pages are not descended into, and
        // disabled components are skipped with everything beneath them.
        for (Iterator<ProjectComponent> i = pc.subComponents.iterator();
                i.hasNext() && !hasUnLocked;)
        {
            ProjectComponent next = i.next();

            if (next.isEnabled())
            {
                hasUnLocked = !next.isLocked();

                if (!hasUnLocked && !(next instanceof Page))
                    hasUnLocked = hasUnlockedProjComp(next);
            }
        }

        return hasUnLocked;
    }

    /**
     * Delete the selected node from the tree. Also delete all links which point
     * to this component.
     *
     * @param pc the component you wish to delete
     *
     * @return success of the deletion process.
     */
    public boolean deleteFromTree(ProjectComponent pc)
    {
        // Ok, first check that the selected item isn't locked.
        if (pc.isLocked())
            return false;

        // Ok,  the node is OK to delete so
        //first we delete any links to it
        boolean deleted = false;
        // The component must have a node in the tree. The root node has no parent, so it is never
        // deleted and false is returned.
        DefaultMutableTreeNode node = app.getProjTree().getTreeNode(pc);
        MutableTreeNode parent = (MutableTreeNode) node.getParent();

        if (parent != null)
        {
            // Links are removed before the node is taken out, while the component is still in the
            // project.
            if (pc instanceof Page)
                removeLinksToPage(project, pc.getPropertyValue("id"));
            else
                removeLinksToPC(pc);

            // Delete from tree and parent
            ((DefaultTreeModel) app.getProjTree().getJTree().getModel()).removeNodeFromParent(node);
            projectDirty = true;
            deleted = true;
            ProjectComponent ppc = pc.getParent();
            // The tree is updated first; a component already missing from its parent's list is
            // only removed from the tree.
            int i = ppc.getSubComponents().indexOf(pc);

            if (i >= 0)
                ppc.removeSubComponent(i);
        }

        return deleted;
    }

    /**
     * Create a default page name based on what is in the specified ProjectComponent
     *
     * @param pc the base ProjectComponent
     *
     * @return the new name
     */
    public String getDefaultPageName(ProjectComponent pc)
    {
        // Numbers the new page one past the highest trailing number among sibling page names. For
        // pages "Page 3", "Cover" and "Chapter 10" the result is the "Page" resource text plus "
        // 11"; with no numbered pages it ends in " 1". A last word such as "3a" starts with a
        // digit but fails to parse; the error is logged and that name is skipped.
        int idx = 0;
        int index = 0;

        for (Iterator<ProjectComponent> i = pc.getSubComponents().iterator(); i.hasNext();)
        {
            ProjectComponent subComp = i.next();

            if (subComp instanceof Page)
            {
                String str = subComp.getName();

                // Look for the last space in the string.
                idx = str.lastIndexOf(' ');

                // The name needs a space that is not its first character, with a digit right after
                // the last space.
                if ((idx > 0) && (idx + 1 < str.length()) &&
                        (str.charAt(idx + 1) >= '0') &&
                        (str.charAt(idx + 1) <= '9'))
                {
                    try
                    {
                        index = Math.max(Integer.valueOf(str.substring(idx + 1)).intValue(),
                                index);
                    }
                    catch (NumberFormatException ex)
                    {
                        ErrorHandler.logError(ex);
                    }
                }
            }
        }

        return Res.get("Page") + (" " + ++index);
    }

    /**
     * Return a default page title.
     *
     * @return a default title
     */
    public String getDefaultPageName()
    {
        // Empty when no tree node is selected. A selected page is numbered among its siblings by
        // using its parent.
        String name = "";
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();

        if (nodeInfo != null)
        {
            ProjectComponent pc = nodeInfo.getNodeComponent();

            // Find the ProjectComponent to get the next page title.
            if (pc instanceof Page)
                pc = pc.getParent();

            name = getDefaultPageName(pc);
        }

        return name;
    }

    /**
     * Make the next unlocked page the selected page.
     */
    public void selectNextUnlocked()
    {
        // Searches forward from the node after the selection, wrapping at the end. Reaching that
        // start node again means every node was rejected, so a message is shown and the selection
        // is left as it was.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getNextInTree();
        DefaultMutableTreeNode startNode = node;

        if (node != null)
        {
            ProjectComponent pc = ((ProjTreeNode) node.getUserObject()).getNodeComponent();

            // A node is accepted only when its component is unlocked and enabled and every tree
            // ancestor is enabled.
            while ((node != null) &&
                    (pc.isLocked() || !pc.isEnabled() || !ProjTree.parentsEnabled(node)))
            {
                node = (DefaultMutableTreeNode) getNextInTree(node);

                if (node != null)
                    pc = ((ProjTreeNode) node.getUserObject()).getNodeComponent();

                if (node == startNode)
                {
                    node = null;
                    JOptionPane.showMessageDialog(app.getFrame(),
                        Res.get("EverythingsLocked"), "",
                        JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }

        if (node != null)
        {
            app.getProjTree().getJTree().setSelectionPath(new TreePath(node.getPath()));
        }
    }

    private TreeNode getNextInTree()
    {
        TreePath path = app.getProjTree().getJTree().getSelectionPath();
        TreeNode theNode;

        if (path != null)
        {
            TreeNode node = (TreeNode) path.getLastPathComponent();
            theNode = getNextInTree(node);
        }
        else
        {
            // With nothing selected, the search starts from the first displayed row.
            theNode = (TreeNode) app.getProjTree().getJTree().getPathForRow(0).getLastPathComponent();
        }

        return theNode;
    }

    private TreeNode getNextInTree(TreeNode node)
    {
        // getNextNode walks the tree model in preorder, so collapsed branches are visited too;
        // past the last node the walk wraps to the first displayed row.
        TreeNode theNode = ((DefaultMutableTreeNode) node).getNextNode();

        // Wrap around to the first row.
        if (theNode == null)
            theNode = (TreeNode) app.getProjTree().getJTree().getPathForRow(0).getLastPathComponent();

        return theNode;
    }

    /**
     * This method is used to add a caption to a selected object.
     */
    public TextObject addCaption()
    {
        TextObject newCaption = null;
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Every selected image gets its own caption and undo edit, but only the last caption is
        // returned; null means no image was selected.
        for (PageObject obj : objs)
        {
            if (obj instanceof ImageObject)
            {
                String originalPath = obj.getPropertyValue("originalFile");

                // An image without an original file is captioned from this fallback text, trimmed
                // like a file name below.
                if (originalPath == null)
                    originalPath = "Photo Box";

                // The parent is cast to Page, so each image must sit directly on a page.
                Page page = (Page) obj.getParentComponent();
                String name = FileUtils.getFileNameFromPath(originalPath);
                name = FileUtils.getFileNameExtensionRemoved(name);

                // Use the file name without extension as the caption.
                newCaption = addCaption(page, obj, name);

                Undo_AddEdit add = new Undo_AddEdit(page, newCaption);
                app.getUndoSupport().postEdit(add);

                // Selection is reset to the image each time, so after several images only the last
                // one stays selected.
                app.getCanvas().setSelectedObject(obj);
                app.setToolbarsForSelection();
                app.setCommandStates();
                app.setProjectDirty();
                page.redraw = true;
                app.getCanvas().render(page);
            }
        }

        return newCaption;
    }

	public TextObject addCaption(final Page page, final PageObject obj, final String caption) {
		final Rectangle rect = obj.getBoundary();
		final TextObject tObj = new TextObject(obj.getParentComponent());
		if(rect.y+rect.height+21 > ProjectDefines.CanvasHeight) {
			rect.y -= 21;
		}
		tObj.setBoundary(new Rectangle(rect.x, rect.y+rect.height, rect.width, 30));
		
		try {
			final File toFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), ".srw"));
			final XMLOutputter outputter = new XMLOutputter(" ", true);
			final FileOutputStream outStream = new FileOutputStream(toFile);
			String fontName = Prefs.getInstance().getProperty("fontName");
			if(fontName == null) fontName = TextObject.DEFAULT_FONT.getName();
			
			String fontSize = Prefs.getInstance().getProperty("fontSize");
			if(fontSize == null) {
				int size = TextObject.DEFAULT_FONT.getSize();
				fontSize = String.valueOf(size);
			}
			
			String fontStyle = Prefs.getInstance().getProperty("fontStyle");
			String fontUnderline = "";
			if(fontStyle == null) fontStyle = "0";
			else {
				int style = Integer.valueOf(fontStyle).intValue();
				if((style & 4) > 0) {
					fontUnderline = "\" underline=\"true";
					style &= ~4;
				}
				fontStyle = String.valueOf(style);
			}
			
			String fontAlign = Prefs.getInstance().getProperty("fontAlignment");
			if(fontAlign == null) fontAlign = "CENTER";
			else {
				int alignment = Integer.valueOf(fontAlign).intValue();
				if(alignment == SwingConstants.CENTER) fontAlign = "CENTER";
				else if(alignment==SwingConstants.RIGHT) fontAlign = "RIGHT";
				else fontAlign = "LEFT";
			}
			
			Color fontColor = Color.black;
			String color = Prefs.getInstance().getProperty("fontColor");
			if(color != null) fontColor = new Color(Integer.valueOf(color).intValue());

			final byte[] headerBytes =
				("<document><paragraph align=\"" + fontAlign + "\"><content fontsize=\"" + fontSize + "\" fontstyle=\"" + fontStyle + fontUnderline + "\" colorRed=\"" + fontColor.getRed() + "\" colorGreen=\"" + fontColor.getGreen() + "\" colorBlue=\"" +
						fontColor.getBlue() + "\" fontname=\"" + fontName + "\">").getBytes();
			final byte[] footerBytes = "</content></paragraph></document>".getBytes();
			
			//Write out text
			outStream.write(headerBytes, 0, headerBytes.length);
			outputter.output(caption, outStream);
			outStream.write(footerBytes, 0, footerBytes.length);

			outStream.close();

			tObj.setPropertyValue("fileName", toFile.getName());
			
			//Add the object to the page
			page.addPageObject(tObj);
		}
		catch(final Exception e) {
			ErrorHandler.handleError(e);
		}
		return tObj;
	}
	
	public void copyBackgroundFile(final String background) {
		final File backFile = new File(project.projUtils.getProjectBackgroundsFolder() + File.separatorChar + background);
		final String projectPath = project.getProjectFileName();
		final String pName = FileUtils.getFileNameFromPath(projectPath);
		final String projectName = FileUtils.getFileNameExtensionRemoved(pName);
		
		if(!backFile.exists()) {
			File backFrom;
			
			//Locate the background file to copy
			if(background != null && background.charAt(0)=='_' && background.charAt(1)=='M') {
				backFrom = new File(Res.get("ProjectsDir") + File.separator + projectName + File.separator + Res.get("BackgroundDir") + File.separatorChar + background);
			}
			else {
				backFrom = new File(Res.get("ComponentsDir") + File.separatorChar + Res.get("BackgroundDir") + File.separatorChar + background);
			}
			
			//Copy the background to the project's folder
			FileUtils.copyFile(backFrom, backFile);		
		}	
	}
	
	public void fixMovieSizeProblem() {
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent p = nodeInfo.getNodeComponent();
			final List<PageObject> list = p.getPageObjects();
			
			for (final PageObject po : list) {
				if(po instanceof VideoObject) {
					int numberOfVideos = 1;
					final Rectangle r = po.getBoundary();
					final List<PageObject> inner = p.getPageObjects();
					for (final PageObject innerPO : inner) {
						final Rectangle innerR = innerPO.getBoundary();
						if(innerPO instanceof VideoObject && po != innerPO && r.width == innerR.width && r.height == innerR.height) {
							numberOfVideos++;
							
							if(numberOfVideos % 2 == 0) {
								innerR.width += numberOfVideos / 2;
								innerR.height += numberOfVideos / 2;
							}
							else {
								innerR.width -= (numberOfVideos-1) / 2;
								innerR.height -= (numberOfVideos-1) / 2;
							}
							
							innerPO.setBoundary(innerR);
							innerPO.setInitFlag(false);
						}
					}
				}
			}
			
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}
	
	public void fixTextSizes() {
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent p = nodeInfo.getNodeComponent();
			//If a slide show is selected, use its slide show page
			if(p instanceof Category) p = app.getCanvas().getSlideShowPage((Category)p);
			
			final List<PageObject> list = p.getPageObjects();
			
			for (final PageObject po : list) {
				if(po instanceof TextObject) {
					((TextObject) po).fixTextSize();
				}
			}
		}
	}
	
	/**
	 * Opens the selected object's file with the rich text launcher.
	 */
	public void openObjectFileExternal() {
		final PageObject obj = app.getCanvas().getSelectedObject();
		if (obj != null) {
			String fName = obj.getPropertyValue("fileName");
			if(obj instanceof TextObject) fName = obj.getPropertyValue("textImageFile");
			
			if (fName != null && fName.length() > 0) {
				final String path = projUtils.getProjectObjectFolder();
				RichTextLaunch.launchRichTextPage(path + File.separator + fName);
			}
		}
	}

	public void recoverOriginalImage() {
		final PageObject obj = app.getCanvas().getSelectedObject();
		if (obj != null) {
			final String original = obj.getPropertyValue("originalFile");
			if(original != null) {
				boolean copied = false;
				final File origFile = new File(original);
				if(origFile.exists() && origFile.canRead()) {
					app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					obj.setSelected(false);
					obj.clean();
					
					//Create new local name
					final File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(Prefs.getInstance().imageDir)));
					Dimension dim = null;
					String filename = null;
					
					//Copy the file into the project's object folder
					try {
						filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
						dim = ImageToolKit.getImageSize(origFile.getAbsolutePath());
						obj.copyHiresFile(origFile);
					}
					catch(final Exception t) {
						ErrorHandler.handleError(t, "An error was encountered while copying the image");
					}
					
					//Update the object
					if(filename != null) {
						copied = true;
						obj.setPropertyValue("fileName", filename);
						logger.debug("New local filename: " + filename);
						
						if(dim != null) {
							obj.setPropertyValueInt("hires_Width", dim.width);
							obj.setPropertyValueInt("hires_Height", dim.height);
						}
						
						try {
							obj.init(Builder.mainDialog.getCanvas());
						} catch(final Exception ex) { }
						
						app.setProjectDirty();
						app.getCanvas().render();
						app.setToolbarsForSelection();
						app.getFrame().setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(app.getFrame(), "Original image at:\n"+original+"\nwas readded to the current project.");
					}
				}
				if(!copied) {
					JOptionPane.showMessageDialog(app.getFrame(), "Original image at:\n"+original+"\nwas not found.");
				}
			}
		}
	}
	
	public void listAllVideos() {
		final ArrayList<String> videos = new ArrayList<String>();
		
		listAllSubVideos(project, videos);
		
		final StringBuilder mText = new StringBuilder("");
		mText.append("<html><title>Project Video Report</title>");
		mText.append("<body>");
		
		for(int i=0; i<videos.size(); i++) {
			final String entry = videos.get(i);
			mText.append(entry).append("<br>");
		}
		mText.append("</body></html>");
		
		final PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
		phd.setHtmlText(mText.toString());
		phd.setLocationRelativeTo(app.getFrame());
		phd.setTitle(Res.get("Common.Project") + " Video Report");
		phd.setVisible(true);
	}
	
	private void listAllSubVideos(final ProjectComponent pc, final List<String> v) {
		listAllVideos(pc, v);
		
		for(final ProjectComponent sub : pc.subComponents) {
			if(sub.isEnabled()) {
				if(sub instanceof Page) {
					listAllVideos(sub, v);
				}
				else {
					listAllSubVideos(sub, v);
				}
			}
		}
	}
	
	private void listAllVideos(final ProjectComponent pc, final List<String> v) {
		for(final PageObject obj : pc.getPageObjects()) {
			if(obj instanceof LinkObject) {
				if(obj.getPropertyValueInt("type")==LinkObject.movieType) {
					final String fName = obj.getPropertyValue("fileName");
					v.add("Link on: " + pc.getName() + " to " + fName);
				}
			}
			else if(obj instanceof VideoObject) {
				final String fName = obj.getPropertyValue("fileName");
				v.add("Movie on: " + pc.getName() + " - " + fName);
			}
		}
	}
	
	public void showSelectedObjectInfo() {
		PageObject obj = app.getCanvas().getSelectedObject();
		if(obj == null) {
			final ProjectComponent pc = app.getCanvas().getCurrentRendering();
			if(pc != null) obj = pc.getBackgroundObject();
		}
		
		if (obj != null) {
			if(obj instanceof ImageObject || obj instanceof EmbellishObject || obj instanceof StampObject || obj instanceof BackgroundObject) {
				String type = Res.get("Common.Embellishment");
				if(obj instanceof ImageObject) type = "Image";
				else if(obj instanceof StampObject) type = "Stamp";
				else if(obj instanceof BackgroundObject) type = "Background";
				
				final String objDir = projUtils.getProjectObjectFolder();
				final String originalFile = obj.getPropertyValue("originalFile");
				final String localFileName = obj.getPropertyValue("fileName");
				final String hiresFileName = obj.getPropertyValue("hiresFileName");
				
				String res1 = "??";
				String res2 = "??";
				String size1 = "??";
				String size2 = "??";
				
				final Rectangle rect = new Rectangle();
				final Point res = new Point();
				
				if(hiresFileName != null) {
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(objDir+File.separator+hiresFileName, rect, res);
							size1 = "Original size = " + rect.width + "x" + rect.height;
							res1 = "Resolution: " + res.x + "x" + res.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size1 = "Original size = N/A (QuickTime not found)";
						res1 = "Resolution: N/A (QuickTime not found)";
					}
				}
				
				if(localFileName != null) {
					final String path = objDir+File.separator+localFileName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, res);
							size2 = "New size = " + rect.width + "x" + rect.height;
							res2 = "New: " + res.x + "x" + res.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size2 = "New size = N/A (QuickTime not found)";
						res2 = "New: N/A (QuickTime not found)";
					}
				}
				
				if(originalFile != null && localFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(),
							"Original file = " + originalFile + "\nLocal filename = " + localFileName + "\nHiRes filename = " + hiresFileName + "\n" + size1 + ",  " + size2 + "\n" + res1 + ",  " + res2, type, JOptionPane.INFORMATION_MESSAGE);
				}
				else if(originalFile != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Original file = " + originalFile + "\n" + size1 + "\n" + res1, type, JOptionPane.INFORMATION_MESSAGE);
				}
				else if(localFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Object filename = " + localFileName + "\nHiRes filename = " + hiresFileName + "\n" + size1 + ",  " + size2 + "\n" + res1 + ",  " + res2, type, JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else if(obj instanceof TextObject) {
				final String textFileName = obj.getPropertyValue("fileName");
				final String textImageName = obj.getPropertyValue("textImageFile");
				if(textFileName != null && textImageName != null) {
					String res = "??";
					String size = "??";
					final Rectangle rect = new Rectangle();
					final Point pt = new Point();
					final String path = projUtils.getProjectObjectFolder() + File.separator + textImageName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, pt);
							size = "Original size = " + rect.width + "x" + rect.height;
							res = "Resolution: " + pt.x + "x" + pt.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size = "Original size = N/A (QuickTime not found)";
						res = "Resolution: N/A (QuickTime not found)";
					}
					JOptionPane.showMessageDialog(app.getFrame(), "Text file = " + textFileName + "\nText fill image = " + textImageName + "\n" + size + "\n" + res, "Text", JOptionPane.INFORMATION_MESSAGE);
				}
				else if(textFileName != null) {
					JOptionPane.showMessageDialog(app.getFrame(), "Text file = " + textFileName, "Text", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else if(obj instanceof ShapeObject) {
				final String shapeFileName = obj.getPropertyValue("fileName");
				if(shapeFileName != null) {
					String res = "??";
					String size = "??";
					final Rectangle rect = new Rectangle();
					final Point pt = new Point();
					final String path = projUtils.getProjectObjectFolder() + File.separator + shapeFileName;
					if(Utility.isQuickTimeInstalled()) {
						try {
							QuickTimeUtils.getImageSizeAndResolution(path, rect, pt);
							size = "Original size = " + rect.width + "x" + rect.height;
							res = "Resolution: " + pt.x + "x" + pt.y;
						}
						catch (final Exception ex) {
							ErrorHandler.logError(ex);
						}
					}
					else {
						size = "Original size = N/A (QuickTime not found)";
						res = "Resolution: N/A (QuickTime not found)";
					}
					JOptionPane.showMessageDialog(app.getFrame(), "Object filename = " + shapeFileName + "\n" + size + "\n" + res, Res.get("AppCommander.Shape"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}
	
	public void doSelectAllEmbellishments() {
		app.getCanvas().selectAllObjectsOfType(EmbellishObject.class);
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}
	
	public void doSelectAllPhotos() {
		app.getCanvas().selectAllObjectsOfType(ImageObject.class);
		app.setToolbarsForSelection();
		app.getCanvas().render();
	}
	
	public List<ProjectComponent> getAlbumPages() {
		List<ProjectComponent> pageList = null;
		
		final ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent selPage = nodeInfo.getNodeComponent();
			
			//If a slide show object was selected then use the slide show page
			if(selPage instanceof Category) {
				selPage = app.getCanvas().getSlideShowPage((Category)selPage);
			}
		
			if(selPage != null) {
				final Category section = (Category)selPage.getParent();
				pageList = section.getSubComponents();
			}
		}
		
		return pageList;
	}
	
	
	public Project getProject() {
		return project;
	}
	
	public void setProjectUtils(final ProjectUtils projUtils) {
		this.projUtils = projUtils;
	}
	
	public void editSectionLayer() {
		final int index = app.getPageTable().getJList().getSelectedIndex();
		app.getPageTable().getJList().removeSelectionInterval(index, index);
	}
	
	public RubberBand getRubberBand() {
		return rubberBand;
	}
	/**************************************************
	 * OS X Adapter requests
	 **************************************************/
	public void handleOSXRequest(final OSXAdapter.OSX_REQUEST_TYPE type, final File projectFile) {
		switch(type) {
		case QUIT:
			doThreadedSafeQuit();
			break;
		case ABOUT:
			doAboutBuilder();
			break;
		case PREFS:
			ActionFactory.getAction(PreferencesAction.class).doAction();
			break;
		case OPEN:
			Builder.handleOpenFileRequest(projectFile);
			break;
		default:
			break;
		}
	}
	
	/*************************************************************
	 * Menu Actions
	 *************************************************************/
	public void doJpegExport() { ActionFactory.getAction(JpegWizardAction.class).doAction(); }
	public void doPrintServices() { ActionFactory.getAction(PrintServicesAction.class).doAction(); }
	public void doPhotoAlblum() { ActionFactory.getAction(BookWizardAction.class).doAction(); }
	public void doGreetingCard() { ActionFactory.getAction(CardWizardAction.class).doAction(); }
	public void doShareCalendar() { ActionFactory.getAction(CalendarWizardAction.class).doAction(); }
	public void doEmailPages() {
		//In the limited trial, ask the user to register instead
		if(Builder.getRunMode()==ProductKey.APP_TYPES.TRIAL && FeatureMap.getInstance().get("LimitedTrial")) {
			Builder.mainDialog.getCommander().doRegister();
		}
		else {
			final ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/album.png"));
			final PageChooserDlog chooser = new PageChooserDlog(app.getFrame(), Res.get("dialog.export.title.pages"), Res.get("dialog.export.header.pages"), icon, null);
			chooser.setLocationRelativeTo(app.getCanvas());
			chooser.setMinPages(1);
			chooser.setMaxPages(100);
			chooser.setVisible(true);
			if(chooser.okSelected) {
				final int[] pNums = chooser.getSelectedPageNumbers();
				final ProjectComponent pc = app.getPageTable().getParentComponent();
				final List<ProjectComponent> list = pc.getSubComponents();
				final String dir = projUtils.getProjectObjectFolder();
				
				final File[] files = new File[pNums.length];
				int selectedCount = 0;
				int pageCount = 1;
				for (final ProjectComponent page : list) {
					if(page instanceof Page) {
						//If the page number is selected then add it to the list
						if (Arrays.binarySearch(pNums, pageCount) >= 0) {
							final String pageImage = page.getPropertyValue("pageimage");
							files[selectedCount++] = new File(dir, pageImage);
						}
						pageCount++;
					}
				}

				if(files.length > 0) {
					WebApp.sendEmail(null, null, null, files);
				}
			}
		}
	}
}
