package com.gallarel.framework.ui;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.fuse.InjectedResource;

public class StampGallery extends GalleryPanel {

	protected StampList stampList;
	protected StampList imageList;
	protected JLabel selectionLabel;
	protected JButton selectColorButton;
	protected JTree eTree;
	protected File stampsRoot;
	protected DirectoriesOnlyFilter directoriesOnlyFilter;
	protected SupportedImagesFilenameFilter supportedImagesFilenameFilter;
	protected UsableFileFilter imageFileFilter;
	@InjectedResource(key="PhotoPanel.selectionColor")
	protected Color selectionColor;
	
	public StampGallery(MainDialog pApp) {
		super(pApp, 
				Res.get("StampGallery.title"),
				true, 
				Res.get("StampGallery.popup.title"), 
				new Dimension(668, 500), 
				Res.get("StampGallery.popup.tooltip")); 
		// setTitle dereferences selectionLabel, so this call must stay after the header has been
		// built.
		setTitle("");
	}

	/* (non-Javadoc)
	 * @see com.gallarel.framework.ui.GalleryPanel#initComponents()
	 * Build the StampGallery panel
	 */
	@Override
	protected void initComponents() {
		super.initComponents();
		// The header must be built before the popup contents, because it sets stampsRoot and both
		// directory filters that getStampsRoot and addNodeChildren read.
		contents.add(createContentsHeader(), BorderLayout.NORTH);
		
		imageFileFilter = new UsableFileFilter(Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa,svg"));
		
		// Initialize stamp List
		stampList = new StampList(this);
		stampList.setFilter(imageFileFilter);
		stampList.setOpaque(false);
		
		// Add Stamp List to contents
		contents.add(createListPane(stampList), BorderLayout.CENTER);
		
		// Create popup
		createPopupContents(imageFileFilter);

        // Add project listener to this gallery
		((AppFrame)app).addProjectListener( new StampProjectListener() );
    	
		// Set Open action to Stamp action
		openAction = new CategoryChangedAction();		
	}
	
	protected JComponent createListPane(JList list) {
		list.setCellRenderer(new EmbellishmentListCellRenderer());
		ArrowScrollPane scroll = new ArrowScrollPane(list, SwingConstants.VERTICAL);
        scroll.setOpaque(false);
		return scroll;
		
	}

	protected JComponent createContentsHeader () {
		stampsRoot = new File(Res.get("ComponentsDir") + File.separator + Res.get("StampsDir"));
		directoriesOnlyFilter = new DirectoriesOnlyFilter();
		supportedImagesFilenameFilter = new SupportedImagesFilenameFilter();
		selectionLabel = new JLabel(Res.get("StampGallery.category"));
		selectionLabel.setIconTextGap(0);
		selectionLabel.setFont(selectionLabel.getFont().deriveFont(Font.BOLD));
		selectionLabel.setForeground(selectionColor);

		selectColorButton = createPopupButton();
		selectColorButton.addActionListener(this);
		
		Box box = Box.createHorizontalBox();
		box.setBorder(BorderFactory.createEmptyBorder(4,0,2,0));
		box.add(Box.createHorizontalGlue());  
		box.add(selectColorButton);
		box.add(Box.createHorizontalGlue());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(2,2,0,0));
		topPanel.setOpaque(false);
		topPanel.add(selectionLabel, BorderLayout.NORTH);
		topPanel.add(box, BorderLayout.SOUTH);
		return topPanel;
	}
	
	@Override
	protected JButton createPopupButton() {
		LookAndFeelInterface lnf = app.getLookAndFeel();
		JButton button = lnf.createButton(Res.get("FillColorTitle"));
		button.setToolTipText(Res.get("StampGallery.ColorBtn.TT"));
		button.setFocusable(false);
		// Capping the maximum size at the preferred size stops the Box from stretching the button.
		// The glue on each side centers it.
		button.setMaximumSize(button.getPreferredSize());
		return button;
	}
	
	protected void createPopupContents(UsableFileFilter imageFileFilter) {
		
		// Add two content areas to popupPanel - one for StampsTree and one for imageList
		// Create StampsTree
		eTree = new JTree(new DefaultTreeModel(getStampsRoot()));
		eTree.setShowsRootHandles(true);
		// The root stands for stampsRoot itself and is hidden. Root handles stay on so the
		// top-level categories can still be expanded.
		eTree.setRootVisible(false);
		eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		eTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				File currentDirectory = getSelectedCategory();
				// Null means nothing is selected, so the preview is emptied instead of loaded.
				if (currentDirectory != null) {
					imageList.handleImageDirChange(currentDirectory.getAbsolutePath());
				} else {
					imageList.clearList();
				}
			}			
		});
		((DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
		((DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
		((DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);
		JScrollPane scrollPane = new JScrollPane(eTree);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
						Res.get("StampGallery.popup.chooser.label"),
						TitledBorder.LEADING,
						TitledBorder.TOP,
						UIManager.getFont("TitledBorder.font"),
						popupTitleTextColor),	
				scrollPane.getBorder()));
		
		JPanel chooserPanel = new JPanel(new BorderLayout());
		chooserPanel.setOpaque(false);
		chooserPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		chooserPanel.add(scrollPane, BorderLayout.CENTER);
		
		// Create Image Panel
		imageList = new StampList(null, false, false, false);
		imageList.setOpaque(false);		
		imageList.setLayoutOrientation(JList.VERTICAL);
		// Fixes every cell to the size of the renderer's empty cell, so the list does not measure
		// each stamp.
		imageList.setPrototypeCellValue(imageList.getCellRenderer().getListCellRendererComponent(imageList, null, 0, false, false) );
		imageList.setFilter(imageFileFilter);		
		imageList.setNoStampsMessage(Res.get("StampGallery.popup.msg.nostamps"));
		
		JScrollPane imageListScrollPane = new JScrollPane(imageList);
		imageListScrollPane.setOpaque(false);
		imageListScrollPane.getViewport().setOpaque(false);
		imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
						Res.get("StampGallery.popup.preview.label"),
						TitledBorder.LEADING,
						TitledBorder.TOP,
						UIManager.getFont("TitledBorder.font"),
						popupTitleTextColor),		
				imageListScrollPane.getBorder()));
		imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(0, 0, 0, 0),		
						imageListScrollPane.getBorder()));
		
		// Determine size for imageListScrollPane
		Dimension size = ((DefaultListCellRenderer)imageList.getCellRenderer()).getPreferredSize();
		imageListScrollPane.setPreferredSize(new Dimension(
				size.width + UIManager.getInt("ScrollBar.width") + 20, size.height));
		chooserPanel.add(imageListScrollPane, BorderLayout.EAST);
		
		popupPanel.add(chooserPanel, BorderLayout.CENTER);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == selectColorButton) {
			MMColorChooser dialog = new MMColorChooser(Builder.mainDialog.getFrame(), 
					Res.get("FillColorTitle"),
					new Color(stampList.stampChosenColor), 
					null);
	        dialog.setVisible(true);
	        if (dialog.getColor() != null) {
	        	// Drops the alpha byte so only the 24-bit RGB value is kept. Reloading the current
	        	// stamps directory redraws the stamps with the new color.
	        	stampList.stampChosenColor = dialog.getColor().getRGB() & 0x00FFFFFF;
	        	stampList.handleImageDirChange(Prefs.getInstance().stampsDir);
	        }
	    } else {
			// Runs after the current event is handled. The popup opens only while a project is
			// loaded; otherwise a message explains why it did not.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					AppCommander commander = app.getCommander();
					if (commander.project != null) {
						if (!showPopupAnimation.isRunning())
							showPopupAnimation.start();
					} else {
						JOptionPane.showMessageDialog(app.getFrame(), 
								Res.get("GalleryPopupNoAlbum"),
								Res.get("GalleryPopupNoAlbumTitle"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
		}
	}

	/**
	 * Retrieve the selected category directory
	 * @return The current category directory
	 */
	protected File getSelectedCategory() {
		File catFile = null;
		TreePath currentDirectoryPath = eTree.getSelectionPath();
		if (currentDirectoryPath != null) {
			StampsNode treeNode = (StampsNode)currentDirectoryPath.getLastPathComponent();
			// The user object is the list of every directory merged into this node. Only the first
			// one added is returned as the category.
			List<File> list = (ArrayList<File>)treeNode.getUserObject();
			catFile = list.get(0);
		}
		return catFile;
	}
	
	/**
	 * Set the selected category directory.
	 * @param category The category directory to select.
	 */
	protected void setSelectedCategory(File category) {
		String filePath = category.getAbsolutePath();
		// Splits on either backslash or slash so paths from any platform work. Walks back from the
		// last component up to and including the StampsDir component. After the reverse,
		// ".../S/A/B" with StampsDir "S" gives [S, A, B], which is the name path down the tree.
		String[] pathArray = filePath.split("\\\\|/");
		List<String> pathList = new ArrayList<String>();
		for(int i=pathArray.length-1; i>=0; i-- ) {
			pathList.add(pathArray[i]);
			if (pathArray[i].contentEquals(Res.get("StampsDir"))) {
				break;
			}
		}
		Collections.reverse(pathList);
		TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));
		// When no node matches these names, the current selection is left as it is.
		if (path != null) {
			eTree.setSelectionPath(path);
		}
	}
	
	/**
	 * Build the stamps tree
	 * @return The root TreeNode
	 */
	protected TreeNode getStampsRoot() {
		List<File> nodePaths = new ArrayList<File>();
		nodePaths.add(stampsRoot);
		// The user object of every StampsNode is a mutable List<File>, which getSelectedCategory
		// and the merge branch below cast back to a list.
		StampsNode root = new StampsNode(stampsRoot.getName(), nodePaths);
		addNodeChildren(root, stampsRoot);
		return root;
	}
	
	/**
	 * Add child StampsNodes to given StampsNode
	 * @param pNode The StampsNode whose children will 
	 * be added (if any)
	 * @param pDir The directory in which the StampsNode 
	 * resides to find children directories
	 */
	private void addNodeChildren(StampsNode pNode, File pDir) {
		
		// Sanity check
		if (pDir == null || pDir.exists() == false) { 
			return; 
		}
		
		// Create file list
		List<File> dirList = new ArrayList<File>( Arrays.asList(pDir.listFiles(directoriesOnlyFilter)) );
		
		// Cycle through folders
		Iterator<File> dirs = dirList.iterator();
		while (dirs.hasNext()) {
			
			// Get next folder 
			File nextDir = dirs.next(); 
			
			// And add folder either as a new node or 
			// to an existing node with the same name
			if (nextDir.listFiles(supportedImagesFilenameFilter).length > 0) {
				
				// Sibling folders whose names match ignoring case share one node. The first folder
				// creates the node, and later folders add their directory to its user-object list.
				// Their subfolders are merged recursively the same way, so one category can span
				// several directories.
				if (pNode.contains(nextDir) == false ) {
					List<File> nodePaths = new ArrayList<File>();
					nodePaths.add(nextDir);
					StampsNode node = new StampsNode(nextDir.getName(), nodePaths);
					addNodeChildren(node, nextDir); // Recursive call
					pNode.add(node);
				} else {
					StampsNode child = pNode.getChildByName(nextDir.getName());
					List<File> nodePaths = (ArrayList<File>)child.getUserObject();
					nodePaths.add(nextDir);
					addNodeChildren(child, nextDir); // Recursive call
				}
			} 
		}
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return selectionLabel.getText();
	}

	/**
	 * @param pTitle the title to set
	 */
	public void setTitle(String pTitle) {
		this.title = pTitle;
		selectionLabel.setText(Utility.formatRes("StampGallery.category", title));
	}

	/* (non-Javadoc)
	 * @see com.gallarel.framework.ui.GalleryPanel#popupVisibleAction()
	 */
	@Override
	protected void popupVisibleAction() {
		// Select the category of the current stamps directory
		File file = new File( Prefs.getInstance().stampsDir );
		file = FileUtils.validateImageDir(file);
		setSelectedCategory(file);
	}

	/**
	 * DirectoriesOnlyFilter class designed to return 
	 * only directories.
	 *
	 */
	public class DirectoriesOnlyFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}
	
	/**
	 * Filter for supported image files
	 * 
	 *
	 */
	private class SupportedImagesFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File pFile, String pName) {
			
			// pFile is the containing directory; check the entry itself
			File file = new File(pFile, pName);
			// Directories pass so a parent folder whose images sit only in subfolders still gets a
			// node.
			if (file.isDirectory() ) {
				return true;
			}

			// Get file extension
			String ext = FileUtils.getExtensionOnly( file.getName().toLowerCase() );

			// Check extension to determine support
			return ext.length() > 0 && Arrays.asList("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa,svg".split(",")).contains(ext);
		}
	}
	
	/**
	 * The StampsNode overrides the toString method to 
	 * return just the name of the StampsNode.  Children
	 * are StampsNodes.
	 * 
	 *
	 */
	private class StampsNode extends DefaultMutableTreeNode {
		
		// String value for this node
		private String mName;
		
		public StampsNode(String pName, Object pUserObject) {
			super(pUserObject);
			mName = pName;
			
			// Can replace Designer Imprints in toString
			if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")) {
				if (pName.contentEquals("1-Designer Imprints")) {
					mName = "Purchased";
				}
			}
		}
		
		/* 
		 * Override toString to return only mName when 
		 * the String representation is requested.
		 */
		@Override
		public String toString() {
			return mName;
		}
		
		/**
		 * StampsNodes names are unique
		 * (off of the root node of course)
		 * @param pName The name of the child node to return
		 * @return The child StampsNode with the given name,
		 * or null if no matching child is found
		 */
		public StampsNode getChildByName(String pName) {
			StampsNode child = null;
			if (children != null) {
				String name;
				for (StampsNode node : (Vector<StampsNode>)children) {
					name = node.toString();
					// Case-insensitive, which matches the merging rule in addNodeChildren.
					if (name.compareToIgnoreCase(pName) == 0) {
						child = node;
						break;
					}
				}
			}
			return child;
		}

		/**
		 * Does this node contain a child with the provided name?
		 * @param pFolder The folder whose name to check against
		 * @return true if this node contains a child with the 
		 * provided name.
		 */
		public boolean contains(File pFolder) {
			boolean bFound = false;
			if (children != null) {
				String name;
				for(StampsNode node : (Vector<StampsNode>)children) {
					name = node.toString();
					if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
						bFound = true;
						break;
					}
				}
			}
			return bFound;
		}
	}

	private class StampProjectListener implements ProjectListener {

		@Override
		public void projectAction(ProjectEvent e) {
			switch (e.getEvent()) {
				case OPENED:
					stampList.handleImageDirChange(Prefs.getInstance().stampsDir);
					break;
				case CLOSED:
					// Closing a project empties the list and clears the category label.
					stampList.clearList();
					setTitle("");
					break;
				case NEW:
					stampList.handleImageDirChange(Prefs.getInstance().stampsDir);
					break;					
				case STAMP_ADDED:	
					String path = e.getPath();
					// Reacts only when the stamp came from a different directory. That directory
					// becomes the persisted stamps directory and the list reloads from it.
					if (path != null && path.contentEquals(Prefs.getInstance().stampsDir) == false) {
						Prefs.getInstance().stampsDir = path;
						Prefs.getInstance().setProperty("stampsDir", Prefs.getInstance().stampsDir);
						stampList.handleImageDirChange(Prefs.getInstance().stampsDir);
					}
					break;					
			}

		}
		
	}
	
	/**
	 * Action performed when Category is changed
	 *
	 */
	private class CategoryChangedAction extends AbstractAction {

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 * Category has been selected.  Show its stamps.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			stampList.setFilter(imageFileFilter);
			File currentDirectory = getSelectedCategory();
			if (currentDirectory != null) {
				// Persisting the chosen directory lets popupVisibleAction preselect the same
				// category the next time the popup opens.
				Prefs.getInstance().stampsDir = currentDirectory.getAbsolutePath();
				Prefs.getInstance().setProperty("stampsDir", Prefs.getInstance().stampsDir);
				stampList.handleImageDirChange(Prefs.getInstance().stampsDir);
			}
		}
		
	}

}
