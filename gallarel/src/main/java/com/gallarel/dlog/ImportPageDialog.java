/*
 * Lets the user pick another project file, browse its categories and pages in a tree, preview a
 * page, and bring either whole pages or single objects from one page into the open project.
 * Browsing calls setProjectForImport, which loads the source project, checks its print size and
 * folder, and fills the tree. Selecting in the tree runs tree_valueChanged, which loads the
 * preview, refills the object list and enables the Import button. Import runs initiateImport,
 * which handles shape and ID checks and then starts the wait dialog built in jbInit with this
 * dialog as its RunProcess; runThisProcess either copies the selected objects onto the current
 * canvas page or moves the selected pages in through importNode. The local* fields describe the
 * source project, while projUtils and mainDlog describe the target.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageListInterface;
import com.gallarel.framework.ProjTreeInterface;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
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
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.JDOMException;

/**
 * Import Page Dialog brings up a file chooser to select a project file.
 * The user is then able to select individual pages or page objects to import.
 */
public class ImportPageDialog extends JDialog  implements RunProcess {

    private JLabel    projPathLabel  = new JLabel();
    private JTextField projPathField  = new JTextField();
    private JButton   browseButton   = new JButton();
    private JButton   cancelButton   = new JButton();
    private JButton   okButton       = new JButton();
    private JTree     projImportTree = new JTree();
    private JList     objectsList;
    /**
     * Kept in step with the objects list model: entry n of the JList shows pageObjects.get(n), so
     * both are cleared and refilled together in initObjectsList.
     */
    private ArrayList<PageObject> pageObjects;  
    /**
     * Set to true once an import has run from the OK button; it is not reset when later imports
     * are cancelled.
     */
    public boolean success = false;
    /**
     * Remembered parent folder of the last project opened, passed to the file chooser as its start
     * folder.
     */
    public String currDir = null;
    
    /**
     * Root of the import tree; it is hidden, so its children (the source project's top-level
     * categories and pages) appear as the first rows.
     */
    private DefaultMutableTreeNode root;
    
    /**
     * Utilities of the project being imported into; they copy referenced files from the source
     * project into it.
     */
    private ProjectUtils projUtils;
    private MainDialog mainDlog;
    /**
     * Source project file, resolved through ProjectUtils.getProjectPath from the file the user
     * picked.
     */
    private File localProjectFile;
    /**
     * Source project loaded from the zip; its Page objects are moved into the target project by
     * importNode.
     */
    private Project localProject;
    private ProjectUtils localProjUtils;
    
    /**
     * Page preview pane; its page field is also what initObjectsList reads to know which page's
     * objects to list.
     */
    private PreviewCanvas previewPanel = new PreviewCanvas();
    private ImageComponent objectPreview = new ImageComponent();

    private JLabel insertLbl;
    private JRadioButton atEndRB = new JRadioButton();
    private JRadioButton currLocRB = new JRadioButton();
    
    /**
     * Created once in jbInit with this dialog as the process to run; initiateImport resets its
     * message before each run.
     */
    private RunProcessWithWaitDialog rpwwd;
    
    /**
     * Factor applied to object boundaries on import; it is reset to 1.0 at the start of every
     * initiateImport and lowered only when the user accepts a shape change.
     */
    private float scaleRatio = 1.0f;
    /**
     * Set by importNode when an imported page holds a type 2 link, so initiateImport can warn
     * after the whole batch is done.
     */
    private boolean hasPageLinks;
    
    public ImportPageDialog(Frame frame, ProjectUtils projUtils, MainDialog mainDlog) {
        super(frame);
        this.projUtils = projUtils;
        this.mainDlog = mainDlog;
        // Any failure while building the UI is only printed, so the dialog can still open with
        // only part of its controls.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    private void jbInit() throws Exception {
    	    // Initiate local variables.
        JPanel    topPanel      = new JPanel();
        JPanel    btnPanel      = new JPanel();
        JLabel    projLabel     = new JLabel();
        JScrollPane scrollPane  = new JScrollPane();
        JPanel    treePanel     = new JPanel();
        JPanel    contentPanel  = new JPanel(new BorderLayout());
        // The header panel takes the NORTH slot of the content pane; the rest of the dialog goes
        // into contentPanel at CENTER.
        getContentPane().add(new DialogHeaderPanel(Res.get("ImportPageTitle"), Res.get("ImportPageHeader"), new ImageIcon(getClass().getResource("/images/dlg/album.png"))), BorderLayout.NORTH);
        GridBagLayout gridBagLayout1   = new GridBagLayout();
        GridBagLayout gridBagLayout2   = new GridBagLayout();
        GridBagLayout gridBagLayout3   = new GridBagLayout();

        setModal(true);
        setTitle(Res.get("ImportPageTitle"));
        
        // Built before the components because the OK handler and the Close button both use it.
        rpwwd = new RunProcessWithWaitDialog(this, Res.get("ImportPagesMsg"), Res.get("ImportPageTitle"));

        // Set layouts for panels
        topPanel.setLayout(gridBagLayout1);
        treePanel.setLayout(gridBagLayout3);
        btnPanel.setLayout(gridBagLayout2);

        projPathLabel.setRequestFocusEnabled(false);
        projPathLabel.setText(Res.get("SelectProjectMsg"));

        projPathField.setEditable(false);

        // Initiate Project browse button.
        ImageIcon browseIcon = new ImageIcon(getClass().getResource("/images/dlg/open.gif"));
        browseButton.setIcon(browseIcon);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseButtonAction( e );
            }
        });

        projLabel.setText(Res.get("SelectImportPageMsg"));

        // Initiate Preview panel.
        JPanel ePanel = new JPanel();
        // ePanel uses no layout manager, so every child below is placed with fixed bounds inside
        // this 200 by 210 preferred size.
        ePanel.setPreferredSize(new Dimension(200, 210));
        ePanel.setMinimumSize(new Dimension(100, 200));
        ePanel.setLayout(null);
        
        JLabel previewLabel = new JLabel();
        previewLabel.setForeground(Color.darkGray);
        previewLabel.setText(Res.get("Preview"));
        previewLabel.setBounds(new Rectangle(0, 30, 130, 20));
        
        // Preview width follows the current project's aspect ratio; height stays 127.
        int w = 165;
        // Aspect ratio 1.0 gives a 127 by 127 square, below 1.0 a 95 by 127 portrait box, and
        // anything above gives 165 by 127.
        if (ProjectDefines.getAspectRatio() == 1.0) {
        		w = 127;
        }
        else if (ProjectDefines.getAspectRatio() < 1.0) {
        		w = 95;
        }
        previewPanel.setBounds(new Rectangle(0, 50, w, 127));
        previewPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        previewPanel.setLayout(null);

        insertLbl = new JLabel(Res.get("ImportPagesAt"));
        insertLbl.setBounds(0, 226, 130, 20);
        atEndRB.setText(Res.get("ImportAtEndRB"));
        atEndRB.setBounds(10, 248, 150, 20);
        atEndRB.setSelected(true);
        // The insert-position choices stay disabled until tree_valueChanged finds a page that can
        // be imported.
        atEndRB.setEnabled(false);
        currLocRB.setText(Res.get("ImportAfterPageRB"));
        currLocRB.setBounds(10, 270, 150, 20);
        currLocRB.setEnabled(false);
        ButtonGroup group = new ButtonGroup();
        group.add(atEndRB);
        group.add(currLocRB);
        
        // Its bounds (y 190 to 317) overlap the label and radio buttons at y 226, 248 and 270,
        // which is why the list listener shows either this preview or those controls, never both.
        objectPreview.setBounds(new Rectangle(0, 190, 127, 127));
        objectPreview.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        objectPreview.setLayout(null);
        objectPreview.setBackground(Color.WHITE);
        objectPreview.setFitInFlag(true);
        objectPreview.setVisible(false);

        // Initiate Project Tree panel.
        scrollPane.getViewport().add(projImportTree, null);
        scrollPane.setPreferredSize(new Dimension(10, 295));

        projImportTree.setRootVisible(false);
        projImportTree.setShowsRootHandles(true);
        projImportTree.setCellRenderer(new TreeCellRenderer());
        projImportTree.setEditable(false);
        // Discontiguous selection lets the user pick several pages at once; runThisProcess and
        // checkForConflictingPageIDs walk all selected paths.
        projImportTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        projImportTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                tree_valueChanged(e);
            }
        });
        // The default JTree model comes with sample nodes; clearing them leaves an empty tree
        // until a project is loaded.
        root = (DefaultMutableTreeNode)projImportTree.getModel().getRoot();
        root.removeAllChildren();
        ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
        
        // Cancel button.
        cancelButton.setText(Res.get("Close"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            		// Releases the wait dialog and the preview image before the dialog itself is
            		// disposed.
            		rpwwd.dispose();
            		previewPanel.cleanUp();	// release the preview image
            		setVisible(false);
		        dispose();
            }

        });
        
        // OK button.
        okButton.setText(Res.get("Import"));
        // Disabled until tree_valueChanged finds a selected page that may be imported.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                	initiateImport();
            }
        });
        
        // Assign OK button as the mouse/enter button.
        new SetDialogDefault(this, okButton);
 
        // Add panels to Dialog.
        contentPanel.add(topPanel, BorderLayout.NORTH);
        contentPanel.add(treePanel, BorderLayout.WEST);
        contentPanel.add(btnPanel, BorderLayout.SOUTH);
        contentPanel.add(ePanel, BorderLayout.EAST);
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Add components to panels.
        ePanel.add(previewLabel, null);
        ePanel.add(previewPanel, null);
        ePanel.add(insertLbl);
        ePanel.add(atEndRB);
        ePanel.add(currLocRB);
        ePanel.add(objectPreview);

        objectsList = new JList(new DefaultListModel());
        JScrollPane listScroller = new JScrollPane();
        listScroller.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listScroller.getViewport().add(objectsList);
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.setPreferredSize(new Dimension(250, 300));
        listPanel.setMinimumSize(new Dimension(200, 300));
        listPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(4,0,4,10),
        		"Select the objects to import:", TitledBorder.LEFT, TitledBorder.TOP));
        listPanel.add(listScroller, BorderLayout.CENTER);
        objectsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        objectsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	// Selecting any object switches to object import, which places objects on the
            	// current canvas page, so the page insert position no longer applies and the
            	// object preview takes its place.
            	boolean objSelected = objectsList.getSelectedIndex() >= 0;
            	atEndRB.setVisible(!objSelected);
            	currLocRB.setVisible(!objSelected);
            	insertLbl.setVisible(!objSelected);
            	objectPreview.setVisible(objSelected);
                showObjectPreview();
            }
        });
    		// When the feature is off the list is never shown, stays empty and has no selection,
    		// so every import follows the page path.
    		if (FeatureMap.getInstance().get("AllowPageObjectImport")) {
    			contentPanel.add(listPanel, BorderLayout.CENTER);
    		}
        
        topPanel.add(projPathLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 10, 6));
        topPanel.add(projPathField,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 8, 0), 100, 5));
        topPanel.add(browseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 1, 8, 10), 1, 3));

        treePanel.add(projLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 6, 10), 10, 0));

        treePanel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 8, 10), 100, 0));

        btnPanel.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(2, 100, 10, 0), 6, 0));

        btnPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 10, 10), 6, 0));
        // Sizes the dialog to the preferred sizes set above before it is shown.
        pack();
    }

    /**
     * This function is called when the import project browse button is selected.  It brings up 
     * a file dialog to select a project.
     *
     * @param   e The action event.
     */
     void browseButtonAction(ActionEvent e) {
		// Call the FileChooser passing it the current directory and the import
		// extensions.
		FileImagePreviewDialog chooser = new FileImagePreviewDialog(Builder.mainDialog.getFrame(),
			Res.format("ImportPageDialog.ImportFromOther",Res.get("Common.Project")),
			currDir,
			Res.get("supported.project_ext"));
		// The chooser is shown modally; the project only loads if the user confirmed a file.
		chooser.setVisible(true);
		if (chooser.succeeded()) {
			File file = new File(chooser.getFileName());
			setProjectForImport(file);
		}
     }
    
    /**
     * Loads the chosen project and refreshes the tree and preview, or clears both and shows an
     * error when the project cannot be used. It does nothing if the resolved project file does not
     * exist or is not a regular file. The wait cursor set here is restored on every exit: the two
     * early returns restore it themselves, and the catch blocks fall through to the restore at the
     * end.
     */
    public void setProjectForImport(File file) {

        localProjectFile  = ProjectUtils.getProjectPath(file);
        
        // If the project comes from the themes directory, don't display the Project field.
        String path = file.getPath();
        // A project inside the components' themes folder is picked by the program, not the user,
        // so the path row and browse button are hidden for it.
        String compareTo = Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir");
        if(path.contains(compareTo)) {
        		projPathLabel.setVisible(false);
        		projPathField.setVisible(false);
        		browseButton.setVisible(false);
        }
        
        if (localProjectFile.exists() && localProjectFile.isFile()) {
            currDir = file.getParentFile().getPath();
            projPathField.setText(file.getPath());
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                localProject = ProjectUtils.createProjectFromZipFile(localProjectFile);
                localProjUtils = localProject.projUtils;
                
                // Default size 3300 by 2550 is landscape; the properties below can override it.
                int localWidth = 3300;
                int localHeight = 2550;

                // Size the preview to the imported project's shape.
	            int w = 165;
	            if (localProject.getPropertyValue("maxOutputWidth") != null) {
		            localWidth = localProject.getPropertyValueInt("maxOutputWidth");
		            localHeight = localProject.getPropertyValueInt("maxOutputHeight");
		            // Preview width keeps the source project's shape at a height of 127; for
		            // example 3600 by 2400 gives round(127 * 1.5) = 191.
		            w = (int) Math.round(127.0 * ((double)localWidth / localHeight));
	            }
	            else if (localProject.getPropertyValueBoolean("square")) {
	            		localHeight = 3600;
		            localWidth = 3600;
		            w = 127;
	            }
	            else if (localProject.getPropertyValueBoolean("portrait")) {
	            		localWidth = 2550;
	            		localHeight = 3300;
		            w = 95;
	            }
	            // If the project sizes are not equivalent, give import warning.
	            boolean bAllImports = false;  // Overridden by setting in FeatureMap
	            		bAllImports = FeatureMap.getInstance().get("EnableAllSizeImport");
	            Dimension projSize = ProjectDefines.getMaxPrintSize();
	            // The project is refused only when both width and height differ from the current
	            // print size: 2550 by 3300 against 3300 by 2550 is refused, while 3300 by 3600
	            // passes because the widths match. The EnableAllSizeImport feature skips the
	            // check.
	            if (!bAllImports && (localWidth != projSize.width && localHeight != projSize.height)) {
	                JOptionPane.showMessageDialog(this, Res.get("ImportAlbumSizesDiffer"), Res.get("AppName"), JOptionPane.ERROR_MESSAGE);
	                projPathField.setText("");
	            	    root.removeAllChildren();
	            	    ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
	                previewPanel.setPage(null);
	                previewPanel.invalidate();
	                previewPanel.repaint();
	                setCursor(Cursor.getDefaultCursor());	                
	            	    return;
	            }
	            
	            	// Check that the project's main folder exists. If it doesn't, don't load tree.
	            if (!localProjUtils.checkMainProjectFolderExists()) {
	                JOptionPane.showMessageDialog(this, Res.get("NoProjectFolderWarn"), Res.get("AppName"), JOptionPane.ERROR_MESSAGE);
	                projPathField.setText("");
	                root.removeAllChildren();
	                ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
	                previewPanel.setPage(null);
	                previewPanel.repaint();
	                setCursor(Cursor.getDefaultCursor());
	                return;
	            }
        			// The preview is resized only after both checks pass, using the width worked
        			// out above.
        			previewPanel.setBounds(new Rectangle(0, 50, w, 127));
                
            	    root.removeAllChildren();
                // The tree is rebuilt from scratch, so pages already moved out of an earlier
                // source project no longer appear.
                buildProjectTree(localProject, root);
                ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
                // Opens the first visible row, which is the first top-level category or page of
                // the source project.
                projImportTree.expandRow(0);
                
                previewPanel.setPage(null);
                previewPanel.invalidate();
                previewPanel.repaint();
            }
            catch (JDOMException jde) {
                // A JDOMException from reading the project XML often wraps the real cause, so that
                // cause is printed when there is one.
                if (jde.getCause() != null) {
                    jde.getCause().printStackTrace();
                } else {
                    jde.printStackTrace();
                }
                ErrorHandler.handleError(jde, this);
                projPathField.setText("");
                root.removeAllChildren();
                ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
                previewPanel.setPage(null);
                previewPanel.repaint();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ErrorHandler.handleError(ex, this);
                projPathField.setText("");
                root.removeAllChildren();
                ((DefaultTreeModel)projImportTree.getModel()).nodeStructureChanged(root);
                previewPanel.setPage(null);
                previewPanel.repaint();
            }
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Recomputes the preview, the objects list and whether Import is allowed, from the first
     * selected tree path only. The event argument is not read, so initiateImport calls this with
     * null after an import to refresh the state. A node whose user object is a String has already
     * been imported and cannot be chosen again. A category may be previewed but never imported,
     * and import is also refused when the main project tree's selected node is the Project itself,
     * so pages always land below a category.
     */
    protected void tree_valueChanged(javax.swing.event.TreeSelectionEvent e) {
        boolean enableOK = false;
        TreePath tPath = projImportTree.getSelectionPath();
        if(tPath != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tPath.getLastPathComponent();

            if(tPath != null) {
                enableOK = !(node.getUserObject() instanceof String);
            }

            if(enableOK && tPath != null) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ProjectComponent page = (ProjectComponent)node.getUserObject();
                // Setting the page blocks until its preview image has loaded, hence the wait
                // cursor around it.
                previewPanel.setPage(page);
                setCursor(Cursor.getDefaultCursor());
            } else {
                previewPanel.setPage(null);
            }

            previewPanel.invalidate();
            previewPanel.repaint();
            // Runs after setPage because it lists the objects of the page now held by the preview.
            initObjectsList();
            
            if (enableOK) {
            		ProjTreeInterface tree = mainDlog.getProjTree();
            		// The target for the import is whatever is selected in the main project tree,
            		// not anything in this dialog.
            		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tree.getJTree().getSelectionPath().getLastPathComponent();
            		ProjectComponent pc = ((ProjTreeNode) parent.getUserObject()).getNodeComponent();
            	    if(node.getUserObject() instanceof Category) {
            		    	enableOK = false;
            	    }
            	    else if (pc instanceof Project) {
            		    	enableOK = false;
            	    }
            }
        }
        okButton.setEnabled(enableOK);
        atEndRB.setEnabled(enableOK);
        currLocRB.setEnabled(enableOK);
    }
    
    
    /**
     * Renders the first selected object into an ARGB image the size of its boundary and hands it
     * to the object preview. Translating by -x and -y moves the object's top-left corner to the
     * image origin, so a boundary at (200, 100) of size 50 by 40 draws into a 50 by 40 image. Link
     * objects get no image. Any failure, including an error from init or draw, is reported and the
     * preview is still repainted.
     */
    private void showObjectPreview() {
    		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		try {
	        int n = objectsList.getSelectedIndex();
	        if (n >= 0) {
	        		PageObject obj = pageObjects.get(n);
	        		// The object is initialised against the main canvas before its boundary is
	        		// read and it is drawn.
	        		obj.init(Builder.mainDialog.getCanvas());
	        		if (obj instanceof LinkObject) {
	        			objectPreview.setImageFilePath((String) null);
	        		}
	        		else {
		        		Rectangle r = obj.getBoundary();
		        		BufferedImage groupImg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		        		Graphics2D g2d = groupImg.createGraphics();
		        		g2d.translate(-r.x,-r.y);
		        		obj.draw(g2d);
		    			g2d.translate(-r.x,-r.y);
	
		        		objectPreview.imagePath = "something";
		        		objectPreview.image = groupImg;
		        		objectPreview.imageSize = new Dimension(r.width, r.height);
	        		}
	        }
	    }
        catch(Throwable t)
        {
            ErrorHandler.handleError(t, this);
        }
        objectPreview.repaint();
    	    setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Fills the objects list from the page held by the preview, or empties it when there is no
     * page. Objects are walked from the end of the page's list to the start, and background
     * objects are skipped, so numbering counts only listed objects: a page list of [background,
     * photo, text] shows "1. TEXT" then "2. PHOTO". The instanceof chain takes the first branch
     * that matches, so its order sets each object's label.
     */
    private void initObjectsList() {
    	    ProjectComponent page = previewPanel.page;
    	    if (page == null) {
    	    		if (pageObjects != null)
    	    			pageObjects.clear();
    	    		((DefaultListModel) objectsList.getModel()).clear();
    	    		return;
    	    }
    	    
        List<PageObject> list = page.getPageObjects();
        ArrayList<String> objNames = new ArrayList<String>();
        if (pageObjects != null) 
        		pageObjects.clear();
        else
        		pageObjects = new ArrayList<PageObject>();
        ((DefaultListModel) objectsList.getModel()).clear();
        int index = 1;
        // Walking backwards keeps pageObjects in the same order as objNames, so list index n still
        // maps to pageObjects.get(n).
        for(int i = list.size()-1; i >= 0; i--) {
            PageObject obj = list.get(i);
            if (!(obj instanceof BackgroundObject)) {
                pageObjects.add(obj);
                if (obj instanceof GroupObject) {
                    objNames.add(index + ". GROUPED OBJECTS");
                }
                else if (obj instanceof ShapeObject) {
                		String name = "";
                		// Type 20 is a custom shape.
                		if (obj.getPropertyValueInt("type") == 20) {
                			name = obj.getPropertyValue("customShapeName");
                			name = FileUtils.getFileNameFromPath(name);
                			// Only the bare file name without its extension is shown, for example
                			// a custom shape file star.svg is listed as "PUNCH: star".
                			name = ": " + FileUtils.getFileNameExtensionRemoved(name);
                		}
                    if (obj instanceof LineObject)
                    		objNames.add(index + ". LINE" + name);
                    else
                    		objNames.add(index + ". PUNCH" + name);
                }
                else if (obj instanceof StampObject) {
	                	String name = "";
	            		if (obj.getPropertyValue("originalFile") != null) {
	        			name = obj.getPropertyValue("originalFile");
	        			name = FileUtils.getFileNameFromPath(name);
	        			name = ": " + FileUtils.getFileNameExtensionRemoved(name);
	        		}
                    objNames.add(index + ". STAMP" + name);
                }
                else if (obj instanceof PaintObject) {
                		objNames.add(index + ". PAINT");
                }
                else if (obj instanceof ImageObject) {
	                	String name = "";
	            		if (obj.getPropertyValue("originalFile") != null) {
	        			name = obj.getPropertyValue("originalFile");
	        			// Unlike stamps and embellishments, photos keep their file extension in
	        			// the label.
	        			name = ": " + FileUtils.getFileNameFromPath(name);
	        		}
                    objNames.add(index + ". PHOTO" + name);
                }
                else if (obj instanceof EmbellishObject) {
	                	String name = "";
	            		if (obj.getPropertyValue("originalFile") != null) {
	        			name = obj.getPropertyValue("originalFile");
	        			name = FileUtils.getFileNameFromPath(name);
	        			name = ": " + FileUtils.getFileNameExtensionRemoved(name);
	        		}
                    objNames.add(index + ". EMBELLISHMENT" + name);
                }
                else if (obj instanceof CalendarObject) {
                		objNames.add(index + ". CALENDAR");
                }
                else if (obj instanceof TextObject) {
                		objNames.add(index + ". TEXT");
                }
                else if (obj instanceof LinkObject) {
                		String name = "";
                		if (obj.getPropertyValue("originalFile") != null) {
                			name = obj.getPropertyValue("originalFile");
                			name = FileUtils.getFileNameFromPath(name);
                		}
                		else {
	            			// With no source file, the label uses the link's target; for a type 2
	            			// link that target is a page ID, which is turned into that page's name
	            			// when the page is found in the source project.
	            			name = obj.getPropertyValue("link");
	            			int type = obj.getPropertyValueInt("type");
	            			// Type 2 links to another page.
	            			if (type == 2) {
	            				Project project = ProjectUtils.getCurrentProject(page);
	            				ProjectComponent pc = Utility.getPageFromID(project, name);
	            				if (pc != null)
	            					name = pc.getName();
	            			}
                		}
                    objNames.add(index + ". LINK TO: " + name);
                }
                else if (obj instanceof SpannerObject) {
                    objNames.add(index + ". SPANNER");
                }
                else {
                		String name = "";
                		if (obj.getPropertyValue("originalFile") != null) {
	        				name = obj.getPropertyValue("originalFile");
	        				name = FileUtils.getFileNameFromPath(name);
	    					name = ": " + FileUtils.getFileNameExtensionRemoved(name);
	        			}
                		// Objects of any other class are labelled with their simple class name
                		// plus the source file name when there is one.
                		objNames.add(index + ". " + obj.getClass().getSimpleName() + name);
                }
                index++;
            }
        }
        // Names are added only after the loop so the model is filled in one pass in the order
        // built above.
        for (String string:objNames)
        		((DefaultListModel) objectsList.getModel()).addElement(string);
    }
    
    
    /**
     * Prepares and starts an import. For a page import, a source project whose aspect ratio
     * differs from the current one asks for confirmation; accepting sets scaleRatio to the current
     * canvas width over the source's canvasWidth, and declining stops here. For example, a current
     * width of 800 and a source width of 1000 give 0.8, while 1200 against 1000 would give 1.2 and
     * is cut to 1.0. Object imports skip this check, so scaleRatio stays 1.0 for them.
     */
    private void initiateImport() {
    		
    		// Check for different project shape and warn the user.
        double currAspect = ProjectDefines.getAspectRatio();
        // Same fallback order as setProjectForImport: explicit output size first, then square,
        // then portrait, otherwise landscape 3300 by 2550.
        double localAspect = 1.2941176470588236;  	// 3300 x 2550 landscape default.
        if (localProject.getPropertyValue("maxOutputWidth") != null) {
	        int localWidth = localProject.getPropertyValueInt("maxOutputWidth");
	        int localHeight = localProject.getPropertyValueInt("maxOutputHeight");
	        localAspect = (double) localWidth / localHeight;
        }
        else if (localProject.getPropertyValueBoolean("square")) {
	    		localAspect = 1.0;
        }
        else if (localProject.getPropertyValueBoolean("portrait")) {
	    		// 2550 / 3300, the portrait default.
	    		localAspect = 0.7727272727272727;
        }
        boolean engage = true;
        hasPageLinks = false;
        scaleRatio = 1.0f;
        // The doubles are compared exactly, so any difference at all in the ratios counts as a
        // different shape.
        if (localAspect != currAspect && objectsList.getSelectedIndex() < 0) {
	        MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(this, Res.get("ImportDifferentShapeMsg"), "importDifferentShapeKey");
	        if (mBox.ok) {
	        		int localW = localProject.getPropertyValueInt("canvasWidth");
	        		scaleRatio = (float)ProjectDefines.CanvasWidth / (float)localW;
	        		// Never scale objects up.
	        		if (scaleRatio > 1.0f)
	        			scaleRatio = 1.0f;
	        }
	        else {
	            engage = false;
	        }
        }
    		if (engage) {
    			// Check for pressing the CONTROL key first. This indicates the user wants to
    			// check for conflicting page IDs.
    			if (Builder.mainDialog.isControlPressed()) {
    				// Now check for any conflicting page IDs and see if the user wants to proceed.
    				if (checkForConflictingPageIDs()) {
    					int result = JOptionPane.showConfirmDialog(this, 
    							Res.get("ImportPageDialog.ConflictingPageIDWarning"),
    							Res.get("ImportPageDialog.PageIDConflicts"),
    							JOptionPane.YES_NO_OPTION,
    							JOptionPane.WARNING_MESSAGE);
    					if (result != JOptionPane.YES_OPTION)
    						return;		// User said 'No'. Back out.
    				}
    				else {
    					// Notify user that no conflicts were found. Proceed with page import.
    					JOptionPane.showMessageDialog(this, Res.get("ImportPageDialog.NoConflictingIDProceed"));
    				}
    			}
    			
    			// The wait dialog is shared by both import kinds, so its text is set each time to
    			// match the kind about to run.
    			if (objectsList.getSelectedIndex() >= 0)
    				rpwwd.setMessage("Importing page objects... Please wait.", "Import Objects");
    			else
    				rpwwd.setMessage(Res.get("ImportPagesMsg"), Res.get("ImportPageTitle"));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    			rpwwd.doProcessWithDialog();
    			// Refreshes the controls for the current selection; pages just imported now hold
    			// String user objects, so Import is disabled for them.
    			tree_valueChanged(null);
            setCursor(Cursor.getDefaultCursor());
	        success = true;
            // Tells the main project tree to select the nodes it gains from now on.
            mainDlog.getProjTree().setSelectNewNodes(true);
   			// Shown once per import after all pages are in, because pages that link to other pages
   			// are moved in with those links as they were.
   			if (hasPageLinks)
   				JOptionPane.showMessageDialog(this, Res.get("ImportPageLinkWarning"), Res.get("ImportPageLink"), JOptionPane.WARNING_MESSAGE);
    		}
    }
    
    /**
     * Preview of one page, drawn from the page's stored image file. The page reference is also
     * what the objects list reads, so setPage must run before initObjectsList.
     */
    public class PreviewCanvas extends JPanel {
        ProjectComponent page;
        Image pageImage;
        
        public void setPage(ProjectComponent newPage)
        {
            // The old image is dropped first, so a page with no image, or with a missing file,
            // shows blank white.
            page = newPage;
            pageImage = null;
            if (page != null)
            {
                String fileName = page.getPropertyValue("pageimage");
                if (fileName != null)
                {
                    // The image file is looked up in the source project's object folder, so
                    // localProjUtils must be set, which only happens after a project has loaded.
                    String path = localProjUtils.getProjectObjectFolder();
                    File iFile = new File(path, fileName);
                    if (iFile.exists())
                    {
                        pageImage = Toolkit.getDefaultToolkit().getImage(iFile.getAbsolutePath());
                        MediaTracker tracker = new MediaTracker(this);
                        tracker.addImage(pageImage, 0);
                        try
                        {
                            // Blocks until the image is fully loaded so the first paint shows it;
                            // an interrupt just stops the wait early.
                            tracker.waitForID(0);
                        }
                        catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }
        
        public void paintComponent(Graphics g)
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (pageImage != null)
            {
                // The image is stretched to the panel's current bounds, which setProjectForImport
                // sizes to the source project's shape.
                g.drawImage(pageImage, 0, 0, getWidth(), getHeight(), null);
            }
        }
        
        /**
         * Drops only the image and keeps the page reference.
         */
        public void cleanUp() {
            pageImage = null;
        }
    }


    /**
     * Does the import work for initiateImport's wait dialog, choosing the mode from the list
     * selection. With objects selected, each one except spanner objects has its files brought into
     * the target, is copied onto the page currently rendered on the main canvas and initialised
     * there, and the canvas is rendered once at the end; an init failure stops the loop. Otherwise
     * each selected page leaf that is not already imported is moved in by importNode under the
     * main tree's selected component.
     */
    public void runThisProcess() {
    	    if (objectsList.getSelectedIndex() >= 0) {
    	    		// The user had selected objects to import from a page.
    	    		ProjectCanvas canvas = mainDlog.getCanvas();
    	    		ProjectComponent page = canvas.getCurrentRendering();
    	    		int[] indexes = objectsList.getSelectedIndices();
    	    		for (int index:indexes) {
    	    			PageObject obj = pageObjects.get(index);
    	    			if (!(obj instanceof SpannerObject)) {
    	    	        		if (scaleRatio != 1.0f)
    	    	        			scalePageObject(obj);
    	    	    			// Check to see if objects have image files to send to ProjectUtils
    	    			    projUtils.importFiles(obj, localProject);
    	    			    if (obj instanceof GroupObject)
    	    			    		projUtils.importGroupFiles((GroupObject) obj, localProject);
    	    			    	
    	    				PageObject newObj = copyPageObject(obj, page);
    	    				if (newObj != null) {
    	    					page.addPageObject(newObj);
    	    					// A spanner link would point at the source project, so the copy is
    	    					// cut loose from it once added.
    	    					newObj.removeProperty("spannerId");
    	                        try {
    	    						newObj.init(canvas);
    	    					}
    	    		            catch(Throwable t)
    	    		            {
    	    		                ErrorHandler.handleError(t, "An error ocurred while adding object(s) to the page.");
    	    		                break;
    	    		            }
    	                        page.redraw = true;
    	    				}
    	    				mainDlog.setProjectDirty();
    	    			}
    	    		}
	            canvas.render();
	            return;
    	    }
    		TreePath [] paths = projImportTree.getSelectionPaths();
    	    // For insert-after-selection every page is inserted at the same index, so the paths
    	    // are walked backwards to keep their tree order: with paths A, B the loop inserts B
    	    // and then A in front of it, giving A, B, as long as the page table's selection stays
    	    // put.
    	    if (currLocRB.isSelected()) {
	        	for (int i = paths.length-1; i >= 0; i--) {
	        		TreePath tPath = paths[i];
		        	if (tPath != null) {
				    DefaultMutableTreeNode n = (DefaultMutableTreeNode)tPath.getLastPathComponent();
		            if(!(n.getAllowsChildren()) && !(n.getUserObject() instanceof String)) {
		            	    ProjTreeInterface tree = mainDlog.getProjTree();
		            	    ProjectComponent parent = tree.getSelectedNode().getNodeComponent();
		            	    enableHierarchy(parent);
		                importNode(parent, n);
		            }
		        	}
	        	}
    	    }
    	    else {
	        // Appending at the end needs forward order, since each page goes after the one
	        // inserted before it.
	        for (int i = 0; i < paths.length; i++) {
	        		TreePath tPath = paths[i];
	        		if (tPath != null) {	        			
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)tPath.getLastPathComponent();
				if(!(n.getAllowsChildren()) && !(n.getUserObject() instanceof String)) {
					ProjTreeInterface tree = mainDlog.getProjTree();
					ProjectComponent parent = tree.getSelectedNode().getNodeComponent();
					// The target component and its ancestors are enabled so the moved page is not
					// hidden under a disabled category.
					enableHierarchy(parent);
					importNode(parent, n);
				}
	        		}
	        }
    	    }
    }
    
    
    /**
     * Enables the component and its ancestors, stopping below the root.
     */
    public void enableHierarchy(ProjectComponent p) {
    		// The loop stops at the component with no parent, so the top of the hierarchy is never
    		// changed.
    		while((p != null) && (p.getParent() != null)) {
    			p.setEnabled(true);
    			p =  p.getParent(); 
    		}
    }
    
    
    /**
     * Builds a new object of the same class through its public constructor taking a
     * ProjectComponent, then copies the properties across. If that constructor is missing or
     * throws, the error is reported and null is returned. The locked state is copied only when the
     * source has an id property. Group members are copied recursively with the same parent and
     * added to the new group's list in order.
     */
    private PageObject copyPageObject(PageObject obj, ProjectComponent parentComp) {
        PageObject copy = null;
        try {
        		Constructor<? extends PageObject> constructor = obj.getClass().getConstructor(new Class[] {ProjectComponent.class});
        		copy = constructor.newInstance(new Object[] {parentComp});
        } catch(Exception ex) {
            ErrorHandler.handleError(ex);
        }
        if(copy != null) {
            obj.copyPropertiesTo(copy);
            if(obj.getPropertyValue("id") != null) {
            		copy.setLocked(obj.isLocked());
            }
            if(obj instanceof GroupObject) {
                GroupObject group = (GroupObject)obj;
                List<PageObject> list = group.getGroupObjects();
                // Iterates over an array snapshot of the group's members, so the source list is
                // not walked live while copies are made.
                Object [] objs = list.toArray();                
	            for(int n=0;n<objs.length; n++) {
	            		PageObject groupedObj = (PageObject) objs[n];
	            		PageObject innerCopy = copyPageObject(groupedObj, parentComp);
	            		((GroupObject)copy).getGroupObjects().add(innerCopy);
	            }
            }
        }
        return copy;
    }

    /**
     * Moves a page from the source project into the target under parent. Its ID is replaced with a
     * fresh one when the target already uses it, and it is then recorded in the target's ID table.
     * Objects are scaled, type 2 page links noted and referenced files copied before the page is
     * placed. Without a cover page it is inserted at the position chosen by the radio buttons;
     * with cover page support the last table slot is kept last.
     */
    public void importNode(ProjectComponent parent, DefaultMutableTreeNode node) {
        // If page has already been imported, it will throw a class cast exception.
        // We print a message and return.
        try {
        		if(!(node.getAllowsChildren())) {
		    Page page = (Page)node.getUserObject();
		    // The tree node's Page is swapped for its name. From then on the node holds a String,
		    // so the renderer greys it out, the OK button stays disabled for it, and importing it
		    // again fails the cast above and lands in the catch below.
		    node.setUserObject(page.getName());
		    PageListInterface table = mainDlog.getPageTable();
		    page.setEnabled(true);
		    page.redraw = true;
		    // The Page object itself is moved, not copied, so it now belongs to the target
		    // hierarchy.
		    page.setParent(parent);
		    String id = page.getPropertyValue("id");
		    Map<String,String> idTable = mainDlog.getCommander().project.getPageIdTable();
		    if(idTable.containsKey(id)) {
		        id = mainDlog.getCommander().project.generateUniquePageId();
		        page.setPropertyValue("id", id);
		    }
		    // Recorded even when the ID was kept, so a later page in the same batch with the same
		    // ID gets a fresh one.
		    mainDlog.getCommander().project.addToPageIdTable(id);
		    boolean hasCoverPage = FeatureMap.getInstance().get("EnableCoverPageSupport");
		    if (scaleRatio != 1.0f)
		    			scalePageObjects(page);
		    hasPageLinks |= checkForPageLinks(page);
		    projUtils.importPageObjectFilesToProject(page, localProject);
		    	
		    // Default index is the page count, meaning append at the end.
		    int index = table.getJList().getModel().getSize();        
		    
		    if(currLocRB.isSelected()) {
		        int sel = table.getJList().getSelectedIndex();
		        	// With a cover page, choosing the last entry inserts before it rather than
		        	// after: 10 pages with entry 9 selected gives index 9, otherwise the new page
		        	// goes to selected index + 1.
		        	if(hasCoverPage && sel == index-1) {
		        		index = sel;
		        }
		        else {
		            index = sel+1;
		        }
		        parent.insertSubComponent(page, index);
		        table.insertPageInTable(page, index);
		    }
		    else
		    {
		    		// With a cover page, appending goes just before the last entry, so 10 pages
		    		// gives index 9.
		    		if (hasCoverPage)
		    			index--;
		        parent.insertSubComponent(page, index);
		        table.insertPageInTable(page, index);
		    }
            mainDlog.setProjectDirty();
        	}
        } catch (ClassCastException ex) {
        	    // A node that already holds a String cannot be cast to Page, so importing it again
        	    // only prints this message and changes nothing.
        	    System.err.println(Res.get("ImportPageDialog.ImportedAlready"));
        }
    }
    
    /**
     * Scales only the page's top-level objects; members of groups are left as they are.
     */
    public void scalePageObjects(ProjectComponent pc) {
    	    Iterator p = pc.getPageObjects().iterator();
        while(p.hasNext()) {
            PageObject po = (PageObject)p.next(); 
            scalePageObject(po);
    	    }
    }
    
    /**
     * Multiplies position and size by scaleRatio, rounding each to the nearest whole number: at
     * 0.8, a boundary at (100, 50) of size 200 by 150 becomes (80, 40) of size 160 by 120.
     * Background and group objects are passed over unchanged.
     */
    public void scalePageObject(PageObject po) {
        if(BackgroundObject.class.isInstance(po)) {		    	
            	// Do NOT scale background.
        }
    	else if(GroupObject.class.isInstance(po)) {
    		// Grouped objects are not scaled.
    	}
    	else {
    			// Scale the page object.
    		java.awt.Rectangle rect = po.getBoundary();
    		rect.x = Math.round(rect.x * scaleRatio);
    		rect.y = Math.round(rect.y * scaleRatio);
    		rect.width = Math.round(rect.width * scaleRatio);
    		rect.height = Math.round(rect.height * scaleRatio);
    		po.setBoundary(rect);
    	}
    }
    
    /**
     * Reports whether the page holds a type 2 link, searching inside groups; the loop stops at the
     * first one found.
     */
    private boolean checkForPageLinks(ProjectComponent pc) {
    	    boolean hasPageLink = false;
    	    Iterator p = pc.getPageObjects().iterator();
    	    while (p.hasNext() && !hasPageLink) {
    	        PageObject po = (PageObject)p.next(); 
        	    	if(LinkObject.class.isInstance(po)) {
        	    	    int linkType = po.getPropertyValueInt("type");
        	    	    if(linkType == 2)
        	    	    		hasPageLink = true;
        	    	}
            	else if(GroupObject.class.isInstance(po))
            		hasPageLink = checkForGroupedPageLinks((GroupObject) po);
    	    }
    	    return hasPageLink;
    }
    
    /**
     * Same search as checkForPageLinks over a group's members, recursing into nested groups and
     * stopping at the first type 2 link.
     */
    public boolean checkForGroupedPageLinks(GroupObject group) {
    	    boolean hasPageLink = false;
        List<PageObject> gList = group.getGroupObjects();
        Object[] objs = gList.toArray();
        for (int n=0; n<objs.length && !hasPageLink; n++) {
        		PageObject po = (PageObject) objs[n];
        		if(po instanceof LinkObject) {
        	    		int linkType = po.getPropertyValueInt("type");
        	    		if(linkType == 2)
        	    			hasPageLink = true;
            	}
            	else if(po instanceof GroupObject)
            		hasPageLink = checkForGroupedPageLinks((GroupObject) po);
        }
        return hasPageLink;
    }
    
    
    /**
     * When importing a page, check for any Page ID conflicts.
     * @return <true> if a conflicting Page ID was found, <false> otherwise.
     */
    private boolean checkForConflictingPageIDs() {
    	// Get the current project's page ID table.
    	Map<String,String> idTable = mainDlog.getCommander().project.getPageIdTable();
    	
    	// Get the list of pages that the user has selected to import. Check each ID.
		TreePath [] paths = projImportTree.getSelectionPaths();
	    for (int i = 0; i < paths.length; i++) {
	    		TreePath tPath = paths[i];
	    		if (tPath != null) {	        			
		    		DefaultMutableTreeNode n = (DefaultMutableTreeNode)tPath.getLastPathComponent();
					if(!(n.getAllowsChildren()) && !(n.getUserObject() instanceof String)) {
						Page page = (Page) n.getUserObject();
						String id = page.getPropertyValue("id");
						
					    // Check against the IDs in the idTable.
					    if(idTable.containsKey(id)) {
					    	return true;
					    }
					}
	        	}
	    	}
	    return false;
    }

    /**
     * Mirrors the component's hierarchy into tree nodes: categories become nodes that allow
     * children and are filled recursively, and pages become leaves. Subcomponents of any other
     * kind are left out. Each node's user object is the component itself, replacing the name given
     * to the constructor, so the label comes from the component's toString until importNode swaps
     * in the page name.
     */
    private void buildProjectTree(ProjectComponent pComp, DefaultMutableTreeNode node) {
        List<ProjectComponent> list = pComp.getSubComponents();
        	Iterator<ProjectComponent> i = list.iterator();
        while(i.hasNext()) {
        		ProjectComponent subComp = i.next();
        	    if(subComp instanceof Category) {
	            DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subComp.getName());
	            subNode.setAllowsChildren(true);
	            subNode.setUserObject(subComp);
	            node.add(subNode);
	            buildProjectTree(subComp, subNode);
        	    } else if(subComp instanceof Page) {
                DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subComp.getName());
                subNode.setAllowsChildren(false);
                subNode.setUserObject(subComp);
                node.add(subNode);
            }
        }
    }

    /**
     * Returns false when any ancestor node's ProjectComponent is disabled, checking upward until
     * the root. Ancestors whose user object is not a ProjectComponent, such as a String, count as
     * enabled.
     */
    private boolean parentsEnabled( DefaultMutableTreeNode node ) {
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
      boolean enabled = true;
      if( parent != null ) {
    	  		Object object = parent.getUserObject();
    	  		if( object instanceof ProjectComponent ) {
    	  			enabled = ((ProjectComponent)object).isEnabled();
    	  		}
    	  		if( enabled )
    	  			enabled = parentsEnabled( parent );
      		}
      return enabled;
    }
    
    /**
     * Draws imported, disabled or disabled-ancestor items with greyed icons so the user can see
     * what is still available to import.
     */
    public class TreeCellRenderer extends DefaultTreeCellRenderer {

        ImageIcon pageIcon = new ImageIcon(getClass().getResource("/images/page.png"));
        ImageIcon pageOffIcon = new ImageIcon(GrayFilter.createDisabledImage(pageIcon.getImage()));
        ImageIcon categoryIcon = new ImageIcon(getClass().getResource("/images/section.png"));
        ImageIcon catOffIcon = new ImageIcon(GrayFilter.createDisabledImage(categoryIcon.getImage()));
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, 
                                                      int row, boolean hasFocus) {
            // The superclass call sets the enabled state again on each call, so the disabled look
            // set below applies only to nodes that hold a String.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            ProjectComponent pc = null;

            Object object = node.getUserObject();
            if ( object instanceof String ) {
            	    setEnabled( false ); // always disabled for String
            } else pc = ((ProjectComponent)object);
            // Only nodes that cannot hold children get page icons; an empty category is a leaf
            // too, but still gets a category icon.
            if(leaf && !(node.getAllowsChildren())) {
                if ( pc != null && pc.isEnabled() ) {
            			if (parentsEnabled( node ))
            				setIcon(pageIcon);
            			else setIcon(pageOffIcon);
                }
                else
                		setIcon(pageOffIcon);
            }
            else {
        				// A category is drawn active only when it, and every ancestor above it, is
        				// enabled.
        				if ( pc != null && pc.isEnabled() &&  parentsEnabled( node ) )
            				setIcon(categoryIcon);
        				else setIcon(catOffIcon);
            }
            
            return this;
         }
      }
}
