/*
 * A modal dialog that lists JPG and PNG background images found under a background folder tree,
 * shows a thumbnail preview of the picked file, and reports how the user closed it through three
 * flags. The constructor builds the layout and the tree through jbInit and getBackgroundRoots,
 * then reopens the path saved in preferences by expanding and selecting matching rows. A tree
 * selection flows through valueChanged to getSelectedBackground(File), which stores and persists
 * the path, and then to bkgndsListSelected, which loads or creates a ".thumb" preview and enables
 * the action buttons. Pressing the search field rebuilds the tree model with a lowercase filter,
 * and keepGoing is shared between that rebuild and the recursive scan so a changed filter can cut
 * a scan short.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ShapeEditor;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.PageObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SearchField;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Callers show this modal dialog and, once it hides, read succeeded, addAsPhoto and addCustomPhoto
 * to learn which button closed it, and getSelectedBackground for the chosen file.
 */
public class BackgroundChooser extends FadeDialog implements TreeSelectionListener, ActionListener {

	/**
	 * Besides showing the preview, its current bounds set the size of any thumbnail generated in
	 * bkgndsListSelected.
	 */
	protected ImageComponent previewPanel = new ImageComponent();
	
	protected JButton okBtn = new JButton();
	private JButton addAsPhotoBtn = new JButton();
	private JButton addCustomBtn = new JButton();
	protected DialogHeaderPanel header;
	protected JLabel msgLabel = new JLabel();
	protected SearchField searchField = new SearchField();
	/**
	 * Lowercased search text read by addNodeChildren; null or empty means every image is listed.
	 */
	private String filter = null;
	
	/**
	 * Subfolder under the background directory; null scans the whole background directory and
	 * stores the selection under the preference key "background_all" instead of "background_" +
	 * folder.
	 */
	protected String folder;
	protected String title;
	/**
	 * Set by OK and by the import button; the add-as-photo button sets only addAsPhoto, so
	 * succeeded stays false in that case.
	 */
	protected boolean success = false;
	private boolean addAsPhoto = false;
	protected boolean addCustomPhoto = false;
	/**
	 * Full path of the last selected file, or null when nothing or a non-file is selected.
	 */
	private String path;
	protected JTree backgroundsTree;
	/**
	 * Holds the pending tree rebuild, which clears this field itself when it runs.
	 */
	private Thread thread = null;
	/**
	 * boolean flag used to indicate whether to continue searching the tree. this is normally true unless the user 
	 * enters a new filter string while the tree is being searched.
	 */
	private boolean keepGoing = true;
	public static Logger logger = Logger.getLogger(BackgroundChooser.class);

	
	/**Construct the dialog*/
	public BackgroundChooser(Frame owner, String pFolder, String pTitle) {
		super(owner, Res.get("AppName"), true);
		try {
			folder = pFolder;
			title = pTitle;
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			// Any failure while building the layout is reported rather than thrown, so the dialog
			// may be only partly built; selectLastPath still runs afterwards.
			jbInit();
		}
		catch(Throwable e) {
			ErrorHandler.handleError(e);
		}
		selectLastPath();
	}

	/**Component initialization*/
	protected void jbInit() throws Exception {
		JPanel mainPanel = new JPanel();
		JLabel previewLbl = new JLabel();
		JButton cancelBtn = new JButton();
		
		// The header icon comes from the lowercased folder name, so a folder "Paper" loads
		// "/images/dlg/paper.png"; an empty or null folder falls back to the Dir_Paper resource
		// name.
		String localFolder = folder;
		if (localFolder == null || localFolder.length() == 0) {
			localFolder = Res.get("Dir_Paper");
		}
		header = new DialogHeaderPanel(
			Utility.buildString(Res.get("BkgndHeaderTitle"), title),
			Res.get("BkgndHeaderMsg"), 
			new ImageIcon(getClass().getResource("/images/dlg/" + localFolder.toLowerCase() + ".png")));
	
		this.getContentPane().add(header, BorderLayout.NORTH);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		mainPanel.setLayout(gridBagLayout1);
		msgLabel.setText(Utility.buildString(Res.get("BkgndMsg"), title));
		// The whole folder scan runs here, before the dialog is shown, and getBackgroundRoots
		// shows a wait cursor while it works.
		backgroundsTree = new JTree(new DefaultTreeModel(getBackgroundRoots()));
		backgroundsTree.setShowsRootHandles(true);
		// With the root hidden and root handles shown, each top-level folder or image appears as
		// its own expandable entry.
		backgroundsTree.setRootVisible(false);
		backgroundsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		backgroundsTree.addTreeSelectionListener(this);
		((DefaultTreeCellRenderer)backgroundsTree.getCellRenderer()).setClosedIcon(null);
		((DefaultTreeCellRenderer)backgroundsTree.getCellRenderer()).setOpenIcon(null);
		((DefaultTreeCellRenderer)backgroundsTree.getCellRenderer()).setLeafIcon(null);

		
		JScrollPane jScrollPane1 = new JScrollPane(backgroundsTree);
		jScrollPane1.setPreferredSize(new Dimension(250,300));

		Font font = previewLbl.getFont();
		previewLbl.setFont(new Font(font.getName(), font.getStyle(), 12));
		previewLbl.setForeground(Color.darkGray);
		previewLbl.setText(Res.get("Preview"));
		previewPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
		previewPanel.setLayout(null);
		previewPanel.setBackground(Color.white);
		Box searchBox = Box.createHorizontalBox();
		searchField.addActionListener(this);
		searchBox.add(searchField);
		searchBox.add(Box.createHorizontalStrut(2));
		cancelBtn.setText(Res.get("Cancel"));
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				BackgroundChooser.this.setVisible(false);
			}
		});
		okBtn.setText(Res.get("OK"));
		// OK stays disabled until bkgndsListSelected receives a non-empty path.
		okBtn.setEnabled(false);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				BackgroundChooser.this.success = true;
				BackgroundChooser.this.setVisible(false);
			}
		});
		
		addAsPhotoBtn.setText(Res.get("AddAsPagePhotoBtn"));
		addAsPhotoBtn.setEnabled(false);
		
		addAsPhotoBtn.setToolTipText(Res.get("AddBkgndAsPhoto_TT"));
		
		
		// When the feature is on, the add-as-photo button opens a shape popup instead; otherwise
		// it only sets addAsPhoto and hides the dialog.
		if(FeatureMap.getInstance().get("AddBkgndAsShape")) {
			setForShapeFillOption();
			
		}
		else {

			addAsPhotoBtn.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					BackgroundChooser.this.addAsPhoto = true; 
					BackgroundChooser.this.setVisible(false);
				}
			});
		}
		addCustomBtn.setText("Import your own...");
		addCustomBtn.setEnabled(true);
		
		addCustomBtn.setToolTipText("Set your own photo as the background");
		
		addCustomBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Import sets success as well as addCustomPhoto, so callers must check
				// addCustomPhoto before treating success as a chosen background.
				BackgroundChooser.this.success = true;
				BackgroundChooser.this.addCustomPhoto = true; 
				BackgroundChooser.this.setVisible(false);
			}
		});
		
		new SetDialogDefault(this, okBtn);
		final int pW = 174;
		// The preview height follows the project aspect ratio; a ratio of 1.5 gives 174 / 1.5 =
		// 116, and both values are passed as ipadx and ipady, which GridBagLayout adds to the
		// preview's minimum size.
		final int pH = (int)Math.round(pW / ProjectDefines.getAspectRatio());
		this.getContentPane().add(mainPanel);
		
		Box box1 = Box.createHorizontalBox();
		box1.add(addAsPhotoBtn);
		box1.add(addCustomBtn);
		box1.add(Box.createGlue());
		box1.add(cancelBtn);
		box1.add(Box.createHorizontalStrut(10));
		box1.add(okBtn);
		
		mainPanel.add(msgLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		mainPanel.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 3, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		mainPanel.add(previewLbl, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 10), 0, 0));
		mainPanel.add(previewPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 10), pW, pH));
		mainPanel.add(searchBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 10), 0, 0));
		mainPanel.add(box1, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
		
		
		// Centering on the owner needs the packed size, so pack runs first.
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
		this.setResizable(false);
		
		// This runs after pack because a button's getSize is zero before the dialog has been laid
		// out.
		okBtn.setPreferredSize(cancelBtn.getSize());
		
	}

	public boolean succeeded() {
		return success;
	}
	
	public boolean addAsPhoto() {
		return addAsPhoto;
	}
	
	public boolean addCustomPhoto() {
		return addCustomPhoto;
	}

	public void actionPerformed(ActionEvent pEvent) {
		// Only the search field registers this listener in the code shown; any other source simply
		// clears the filter.
		if(pEvent.getSource() == searchField) {
			filter = searchField.getText().toLowerCase();
			if(thread != null) {
				logger.debug("Interrupting thread for filter: "+filter);
				// Clearing keepGoing makes a running addNodeChildren stop adding nodes at its next
				// loop check.
				keepGoing = false;
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
			// The Thread is only used as a Runnable: invokeLater runs it later on the event
			// dispatch thread, where it rebuilds the root with the new filter and resets keepGoing
			// first so the new scan is not cut short.
			thread = new Thread() {
				public void run() {
					keepGoing = true;
					((DefaultTreeModel)backgroundsTree.getModel()).setRoot(getBackgroundRoots());
					thread = null;
				}
			};
			SwingUtilities.invokeLater(thread);
		}
		else {
			filter = null;
		}
	}


	public void valueChanged(TreeSelectionEvent pEvent) {
		// Only nodes holding a File update the selection; other user objects are ignored.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)pEvent.getPath().getLastPathComponent();
		if (node == null || !(node.getUserObject() instanceof File))
			return;
		File background = (File)node.getUserObject();
		this.bkgndsListSelected(getSelectedBackground(background));
	}

	/**
	 * A null title or message leaves the header unchanged, and exactly one of the add-as-photo and
	 * import buttons stays visible.
	 */
	public void setChooserOptions(String pTitle, String pMessage, boolean pHideAddBtn) {
		if (pTitle != null)
			header.setTitle(pTitle);
		if (pMessage != null)
			header.setMessage(pMessage);
		addAsPhotoBtn.setVisible(!pHideAddBtn);
		addCustomBtn.setVisible(pHideAddBtn);
		
	}
	
	/**
	 * One listener serves both the add-as-photo button and the popup items: the button drops the
	 * popup just below itself, y + height - 1, and an item passes its action command to
	 * doNewShape, then fills the new shape with the selected background and re-renders its parent.
	 */
	private void setForShapeFillOption() {
		final AddShapeAction shapeAction = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);
		final JPopupMenu popupMenu = new JPopupMenu();
		final ActionListener listener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JComponent source = (JComponent)e.getSource();
				if (source == BackgroundChooser.this.addAsPhotoBtn) {
					Rectangle r = source.getBounds();
					popupMenu.show(source.getParent(), r.x,
				                 r.y + r.height - 1);
				}
				else {
					PageObject obj = shapeAction.doNewShape(new String[] { e.getActionCommand() });
					System.out.println("Added shape: " + e.getActionCommand());
					if (obj != null) {
						BackgroundChooser.this.setVisible(false);
						ShapeEditor.INSTANCE.fillShapeFile(getSelectedBackground());
						Builder.mainDialog.getCanvas().render(obj.getParentComponent());
					}
				}
			}
			
		};
		shapeAction.addPopupMenuShapes(popupMenu, listener);
		addAsPhotoBtn.addActionListener(listener);
	}

	/**
	 * Calls recurse tree to generate all nodes.
	 * @return TreeNode object for backgroundsTree model
	 */
	protected TreeNode getBackgroundRoots() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// The root is ComponentsDir/BackgroundDir/ followed by folder, so with resource values
		// "comp" and "bg" and folder "Paper" the scan starts at "comp/bg/Paper".
		String rootPath = new StringBuilder(Res.get("ComponentsDir")).append(File.separator)
			.append(Res.get("BackgroundDir")).append(File.separator).toString();
		if (folder != null) {
			rootPath += folder;
		}
		
		BackgroundNode root = new BackgroundNode(new File(rootPath));
		//Recursively loop all images in all images directories
		addNodeChildren(root);
		
		// For the legacy folder the same root node is reused with its user object swapped to the
		// QuickMix directory, so the second scan appends that directory's entries after the first
		// set under one hidden root.
		if(folder != null && folder.equals(Res.get("Backgrounds.Legacy.CombineDirWith"))) {
			String addPath = new StringBuilder(Res.get("ComponentsDir")).append(File.separator)
				.append(Res.get("BackgroundDir")).append(File.separator).append(Res.get("Dir_QuickMix")).toString();
			File dir = new File(addPath);
			if(dir.exists()) {
				root.setUserObject(dir);
				addNodeChildren(root);
			}
		}		
		this.setCursor(Cursor.getDefaultCursor());
		return root;
	}
	
	/**
	 * Recursive method to generate background tree. can be overridden for alternate use.
	 * @param pNode BackgboundNode to add children TreeNodes to. If the TreeNode UserObj is not 
	 * a directory, no child nodes will be added.
	 */
	protected void addNodeChildren(BackgroundNode pNode) {
		logger.debug("Checking if node "+pNode.toString()+" is a directory...");
		File file = (File)pNode.getUserObject();
		// A plain file, a missing directory or a stopped scan adds no children.
		if (file.isDirectory() && keepGoing) {
			logger.debug("It is. Checking if it has children...");
			// Only entries accepted by the filter built from the "jpg,png" extensions are listed,
			// in the order listFiles returns them; no sorting is applied.
			List<File> fileList = new ArrayList<File>(Arrays.asList(file.listFiles(new UsableFileFilter(
					Utility.toArray("jpg,png"), Res.get("BackgroundChooser.BackgroundFiles")))));
			Iterator<File> files = fileList.iterator();
			//image nodes are collected here and added after the directory nodes
			List<BackgroundNode> backgroundsList = new ArrayList<BackgroundNode>();
			while (files.hasNext() && keepGoing) {
				File nextFile = files.next();
				// Subfolders are scanned first and kept only when they end up with children, so
				// empty or fully filtered folders disappear.
				if (nextFile.isDirectory()) {
					BackgroundNode dirNode = new BackgroundNode(nextFile);
					addNodeChildren(dirNode);
					if (dirNode.getChildCount() > 0) //only add dir node if it has children.
						pNode.add(dirNode);
				}
				else {
					
					String fPath = nextFile.getPath();
					// Filtering uses the path after the first occurrence of BackgroundDir plus one
					// separator, so "comp/bg/Paper/Blue.jpg" becomes "paper/blue.jpg" and a filter
					// "paper" matches every image in that folder.
					fPath = fPath.substring(fPath.indexOf(Res.get("BackgroundDir"))+Res.get("BackgroundDir").length()+1);
					fPath = fPath.toLowerCase();
					if (filter == null || filter.length() == 0 || fPath.contains(filter) ) {
						logger.debug("Adding child "+nextFile.getName());
						backgroundsList.add(new BackgroundNode(nextFile));
					}
					
				}
				// If the search text has changed since the filter was set, the scan stops here
				// instead of finishing with a stale filter.
				if(filter != null) {
					if (!filter.equalsIgnoreCase(searchField.getText())) {
						keepGoing = false;
						logger.debug("Altering course "+searchField.getText()+", "+keepGoing);
					}
				}
			}
			// Images are appended after all subfolders, so folders always list above files; a
			// stopped scan leaves the remaining images out.
			Iterator<BackgroundNode> backgroundNodes = backgroundsList.iterator();
			while (backgroundNodes.hasNext() && keepGoing) {
				BackgroundNode nextNode = backgroundNodes.next();
				pNode.add(nextNode);
			}
		}
	}
	
	public String getSelectedBackground() {
		return path;
	}

	/**
	 * Persists the result under the folder's preference key even when it is null, so selecting a
	 * folder row clears the remembered file.
	 */
	protected String getSelectedBackground( File pFile)
	{
		if (pFile != null && pFile.isFile()) {
			this.path = pFile.getPath();
			logger.debug("Background Path: "+path);
		}
		else
			path = null;
		if (folder != null) {
			Prefs.getInstance().setProperty("background_" + folder, path);
		}
		else {
			Prefs.getInstance().setProperty("background_all", path);
		}
		return path;
	}

	public void bkgndsListSelected(String bkgnd)
	{
		// An empty selection clears the preview and disables both action buttons.
		if (bkgnd == null || bkgnd.length() == 0) {
			previewPanel.imagePath = null;
			previewPanel.repaint();
			okBtn.setEnabled(false);
			addAsPhotoBtn.setEnabled(false);
			return;
		}
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Thumbnails are cached beside the image, "Blue.jpg" using "Blue.jpg.thumb"; an existing
		// one is reused, otherwise one is made at the preview's size and saved, and if that fails
		// the full image path is previewed instead.
		String thumbPath = bkgnd + ".thumb";
		File file = new File(thumbPath);
		if (file.exists()) {
			bkgnd = file.getPath();
		}
		else {
			Rectangle thumbSize = previewPanel.getBounds();
			try {
				BufferedImage img = ImageToolKit.getThumbnail( bkgnd,
						thumbSize.width, thumbSize.height);
				if (img != null) {
					ImageToolKit.saveThumbnail( file.getPath(), img);
					bkgnd = file.getPath();
				}
			} catch (Exception ex) {
				ErrorHandler.logError(ex);
			}
		}
		logger.debug("Setting preview panel path: "+bkgnd);
		try {
			previewPanel.setImageFilePath(bkgnd);
			previewPanel.repaint();
		} catch(Throwable t) {
			ErrorHandler.handleError(t, Res.get("BackgroundChooser.ErrorPreviewImage"));
		}
		// Both buttons are enabled even when the preview failed, since the path itself is still
		// valid.
		okBtn.setEnabled(true);
		addAsPhotoBtn.setEnabled(true);
		this.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * The stored full path is split on the separator; each leading segment expands the first
	 * visible row with that name and the last segment selects a row, so "comp/bg/Paper/Blue.jpg"
	 * expands "comp", "bg" and "Paper" and selects "Blue.jpg". Segments with no matching row are
	 * skipped, and a path starting with the separator gives index 0 and skips expansion. Selecting
	 * fires valueChanged, which refreshes the preview and rewrites the preference.
	 */
	private void selectLastPath() {
		String filePath;
		if (folder != null) {
			filePath = Prefs.getInstance().getProperty("background_" + folder);
		} else {
			filePath = Prefs.getInstance().getProperty("background_all");
		}
		if(filePath != null) {
			String name = folder;
			filePath = FileUtils.normalizePath(filePath);
			logger.debug("Finding background: "+filePath);
			while (filePath.indexOf(File.separator) > 0) {
				int loc = filePath.indexOf(File.separator);
				name = filePath.substring(0, loc);
				filePath = filePath.substring(name.length()+1);
				logger.debug("Expand node: "+name);
				findAndExpandNode(name);
			}
			logger.debug("Find and select: "+filePath);
			findAndSelectNode(filePath);
		}
		
	}

	/**
	 * loops rows looking for node that represents passed file name and expands it.
	 * @param name String filename
	 */
	private void findAndExpandNode(String name) {
		// Only visible rows are searched, so a parent must already be expanded; the row count
		// taken up front is safe because the loop stops at the first case-insensitive match.
		int rows = backgroundsTree.getRowCount();
		for (int i = 0 ; i < rows ; i++) {
			TreePath tp = backgroundsTree.getPathForRow(i);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			if (node == null || !(node.getUserObject() instanceof File))
				continue;
			File background = (File)node.getUserObject();
			if (background.getName().equalsIgnoreCase(name)) {
				backgroundsTree.expandRow(i);
				break;
			}
		}
	}
	
	/**
	 * Names are compared with the file name including its extension; rows holding a String user
	 * object are matched by that string instead.
	 */
	private void findAndSelectNode(String name) {
		int rows = backgroundsTree.getRowCount();
		for (int i = 0 ; i < rows ; i++) {
			TreePath tp = backgroundsTree.getPathForRow(i);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			if (node == null) 
				continue;
			else if (node.getUserObject() instanceof File) {
				File background = (File)node.getUserObject();
				if (background.getName().equalsIgnoreCase(name)) {
					backgroundsTree.setSelectionRow(i);
					backgroundsTree.scrollRowToVisible(i);
					break;
				}
			}
			else if (node.getUserObject() instanceof String) {
				String background = (String)node.getUserObject();
				if (background.equalsIgnoreCase(name)) {
					backgroundsTree.setSelectionRow(i);
					backgroundsTree.scrollRowToVisible(i);
					break;
				}
			}
		}		
	}


	
	/**
	 * Casts File object UserObject of TreeNode and returns TreeNode.toString from the File.getName
	 */
	protected class BackgroundNode extends DefaultMutableTreeNode implements Comparator<BackgroundNode> {
			
		/**
		 * Uses default TreeNode constructor. Should not be used without setting UserObject to instance of File.
		 */
		public BackgroundNode(File pFile) {
			super(pFile);
		}
		
		/**
		 * returns string representation of DefaultMutableTreeNode, using String representation of UserObject.
		 * @return String representation of node.
		 */
		@Override
		public String toString() {
			File file = (File)getUserObject();
			return FileUtils.getFileNameExtensionRemoved(file.getName());
		}


		/**
		 * Orders nodes by their displayed names, ignoring case, so "blue" and "Blue.png" compare
		 * as equal.
		 */
		public int compare(BackgroundNode o1, BackgroundNode o2) {
			return o1.toString().compareToIgnoreCase(o2.toString());
		}


		@Override
		public boolean equals(final Object obj) {
			// Nodes are equal only when they are the same node, so siblings with the same display
			// name stay distinct.
			return this == obj;
		}
		
	}

}
