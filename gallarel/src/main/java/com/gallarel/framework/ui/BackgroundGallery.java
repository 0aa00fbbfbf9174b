package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SupportedImagesFilenameFilter;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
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

/**
 * The class that handles displaying a gallery of background images for users to
 * choose.
 */
public class BackgroundGallery extends GalleryPanel {

	/**
	 * The {@link BackgroundList} object which displays the list of reusable
	 * background images.
	 */
	private BackgroundList backgroundList;

	/**
	 * The {@link BackgroundList} object shown next to the {@link JTree} in the
	 * popup as a preview of the selected directory.
	 */
	private BackgroundList imageList;

	/**
	 * The label showing the selected category above the background images.
	 */
	protected JLabel selectionLabel;

	/**
	 * {@link JTree} object used to choose directory of pictures to display
	 */
	protected JTree eTree;

	/**
	 * File object of the background directory in the project that is the root
	 * of the {@link JTree}
	 */
	protected File backgroundRoot;

	/**
	 * {@link DirectoriesOnlyFilter} object to filter for directories only, not
	 * pictures.
	 */
	protected DirectoriesOnlyFilter directoriesOnlyFilter;

	/**
	 * {@link SupportedImagesFilenameFilter} filter for image types supported in
	 * GallaRel Designer
	 */
	private SupportedImagesFilenameFilter supportedImagesFilenameFilter;

	/**
	 * Filter specifying which image types can be used as a background.
	 */
	private UsableFileFilter imageFileFilter;

	/**
	 * Checkbox w/ label which informs the users that selecting this checkbox
	 * will automatically add the selected image as a photo.
	 */
	protected JCheckBox addAsPhotoCheckBox;

	/**
	 * The color of the selection labels above the {@link BackgroundList}
	 */
	@InjectedResource(key = "PhotoPanel.selectionColor")
	protected Color selectionColor;

	/**
	 * Constructor for the gallery.
	 * 
	 * @param dialog
	 *            The {@link MainDialog} of the application.
	 */
	public BackgroundGallery(MainDialog dialog) {
		super(dialog, Res.get("BackgroundGallery.title"), true,
				Res.get("BackgroundGallery.popup.title"),
				new Dimension(668, 500),
				Res.get("BackgroundGallery.popup.tooltip"));

		// selectionLabel must already exist here, so initComponents has to have run inside the
		// super constructor; otherwise this call dereferences null.
		setTitle(""); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.gallarel.framework.ui.GalleryPanel#initComponents()
	 */
	@Override
	protected void initComponents() {
		super.initComponents();

		// This must run before createPopupContents, because it sets backgroundRoot and both
		// filters that getBackgroundRoot and addNodeChildren read while the tree is built.
		contents.add(createContentsHeader(), BorderLayout.NORTH);
		// These extensions decide what the two lists show. Tree membership uses
		// supportedImagesFilenameFilter instead, so a category can be listed in the tree while
		// this filter shows no images for it.
		imageFileFilter = new UsableFileFilter(
				Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa")); //$NON-NLS-1$

		backgroundList = new BackgroundList(this);
		backgroundList.setFilter(imageFileFilter);
		backgroundList.setOpaque(false);
		contents.add(createListPane(backgroundList), BorderLayout.CENTER);

		createPopupContents(imageFileFilter);

		((AppFrame) app).addProjectListener(new BackgroundProjectListener());

		// openAction is assigned last, after backgroundList and eTree exist, since
		// CategoryChangedAction reads both.
		openAction = new CategoryChangedAction();
	}

	/**
	 * Convenience method to get the user selected category from the
	 * {@link JTree}.
	 * 
	 * @return The file object of the directory within the {@link JTree} that
	 *         has been selected.
	 */
	protected File getSelectedCategory() {
		File catFile = null;
		TreePath currentDirectoryPath = eTree.getSelectionPath();
		if (currentDirectoryPath != null) {
			BackgroundNode treeNode = ((BackgroundNode) currentDirectoryPath
					.getLastPathComponent());
			@SuppressWarnings("unchecked")
			List<File> list = (ArrayList<File>) treeNode.getUserObject();
			// The user object holds every directory merged into this node by addNodeChildren; only
			// the first is used as the category.
			catFile = list.get(0);
		}

		return catFile;
	}

	/**
	 * Returns whether or not the caller should also create a {@link PagePhoto}
	 * object with the selected image.
	 * 
	 * @return {@code true} if the user wants the image to also be used as a
	 *         {@link PagePhoto}, {@code false} otherwise.
	 */
	public boolean isAddAsPhoto() {
		return addAsPhotoCheckBox.isSelected();
	}

	/**
	 * Selects the node in the {@link JTree} that matches the given directory.
	 * 
	 * @param category
	 *            The directory to display
	 */
	protected void setSelectedCategory(File category) {
		String filePath = category.getAbsolutePath();
		// Splitting on either slash or backslash handles paths from both separator styles. Walking
		// back from the last segment to the one equal to BackgroundDir keeps only the part the
		// tree mirrors: with BackgroundDir "B", "/x/B/Nature/Trees" gives [B, Nature, Trees] after
		// the reverse. If no segment matches, the whole path is kept.
		String pathArray[] = filePath.split("\\\\|/"); //$NON-NLS-1$
		ArrayList<String> pathList = new ArrayList<String>();
		for (int i = pathArray.length - 1; i >= 0; i--) {
			pathList.add(pathArray[i]);
			if (pathArray[i].contentEquals(Res.get("BackgroundDir"))) //$NON-NLS-1$
				break;
		}
		// Segments were collected leaf-first, so they are reversed to run root-to-leaf for
		// findTreePathByName.
		Collections.reverse(pathList);

		TreePath path = null;
		path = Utility.findTreePathByName(eTree,
				pathList.toArray(new String[0]));
		// Selection is left unchanged when no node matches the stored directory.
		if (path != null) {
			eTree.setSelectionPath(path);
		}
	}

	/**
	 * Builds the background directory tree from project contents.
	 * 
	 * @return The root node of the tree.
	 */
	protected TreeNode getBackgroundRoot() {
		List<File> nodePaths = new ArrayList<File>();
		nodePaths.add(backgroundRoot);
		BackgroundNode root = new BackgroundNode(backgroundRoot.getName(),
				nodePaths);
		addNodeChildren(root, backgroundRoot);
		return root;
	}

	/**
	 * Recursively build the sub tree of background directories within the root
	 * directory.
	 * 
	 * @param node
	 *            The parent of this subtree and the node to be modified.
	 * @param dir
	 *            The directory to add to the project tree.
	 */
	@SuppressWarnings("unchecked")
	private void addNodeChildren(BackgroundNode node, File dir) {
		if (dir == null || !dir.exists())
			return;

		List<File> dirList = new ArrayList<File>(Arrays.asList(dir
				.listFiles(directoriesOnlyFilter)));
		for (Iterator it = dirList.iterator(); it.hasNext();) {
			File nextDir = (File) it.next();

			// Only add nodes in the project tree if they have images that can be
			// displayed.
			if (nextDir.listFiles(supportedImagesFilenameFilter).length > 0) {
				// Sibling directories whose names match case-insensitively share one node. The
				// else branch appends the extra directory to that node's file list and merges its
				// subfolders under the same child.
				if (!node.contains(nextDir)) {
					List<File> nodePaths = new ArrayList<File>();
					nodePaths.add(nextDir);
					BackgroundNode child = new BackgroundNode(nextDir.getName(),
							nodePaths);
					addNodeChildren(child, nextDir);
					node.add(child);
				} else {
					BackgroundNode child = node.getChildByName(nextDir.getName());
					List<File> nodePaths = (ArrayList<File>) child.getUserObject();
					nodePaths.add(nextDir);
					addNodeChildren(child, nextDir);
				}
			}// IF
		}// FOR
	}

	/**
	 * Build the panel that displays the images after they've been selected.
	 */
	protected JComponent createListPane(JList list) {
		list.setCellRenderer(new EmbellishmentListCellRenderer());
		ArrowScrollPane scroll = new ArrowScrollPane(list, SwingConstants.VERTICAL);
		scroll.setOpaque(false);
		return scroll;
	}

	/**
	 * Creates the header of the gallery with the label and check box, above the
	 * panel with the actual images.
	 * 
	 * @return The {@link JComponent} created with the components above.
	 */
	protected JComponent createContentsHeader() {
		backgroundRoot = new File(Res.get("ComponentsDir") //$NON-NLS-1$
				+ File.separator + Res.get("BackgroundDir")); //$NON-NLS-1$
		directoriesOnlyFilter = new DirectoriesOnlyFilter();
		supportedImagesFilenameFilter = new SupportedImagesFilenameFilter();

		// Upper layer of header - label specifying selected gallery category
		selectionLabel = new JLabel(Res.get("BackgroundGallery.category")); //$NON-NLS-1$
		selectionLabel.setIconTextGap(0);
		selectionLabel.setFont(selectionLabel.getFont().deriveFont(Font.BOLD));
		selectionLabel.setForeground(selectionColor);

		// Bottom layer of header - checkbox saying add image automatically as a
		// photo
		addAsPhotoCheckBox = new JCheckBox(Res.get("AddAsPagePhotoBtn")); //$NON-NLS-1$
		addAsPhotoCheckBox.setOpaque(false);
		addAsPhotoCheckBox.setForeground(selectionColor);
		addAsPhotoCheckBox.setToolTipText(Res.get("AddAsPagePhoto_TT")); //$NON-NLS-1$
		addAsPhotoCheckBox.setFocusable(false);

		Box box = Box.createHorizontalBox();
		box.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		box.add(addAsPhotoCheckBox);
		box.add(Box.createHorizontalGlue());

		// Combine into one panel for returning
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));
		topPanel.setOpaque(false);
		topPanel.add(selectionLabel, BorderLayout.NORTH);
		topPanel.add(box, BorderLayout.SOUTH);

		return topPanel;
	}

	/**
	 * Builds the contents of the popup: the directory {@link JTree} and the
	 * preview list of its images.
	 * @param imageFileFilter
	 */
	protected void createPopupContents(UsableFileFilter imageFileFilter) {
		eTree = new JTree(new DefaultTreeModel(getBackgroundRoot()));
		// The root node is hidden, so root handles are shown to let the top-level categories
		// expand.
		eTree.setShowsRootHandles(true);
		eTree.setRootVisible(false);
		eTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		eTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// A null category, meaning nothing is selected, clears the preview rather than
				// loading a directory.
				File currentDirectory = getSelectedCategory();
				if (currentDirectory != null) {
					imageList.handleImageDirChange(currentDirectory
							.getAbsolutePath());
				} else {
					imageList.clearList();
				}
			}
		});
		((DefaultTreeCellRenderer) eTree.getCellRenderer()).setClosedIcon(null);
		((DefaultTreeCellRenderer) eTree.getCellRenderer()).setOpenIcon(null);
		((DefaultTreeCellRenderer) eTree.getCellRenderer()).setLeafIcon(null);

		// The new tree, with border and header
		JScrollPane scrollPane = new JScrollPane(eTree);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane
				.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(BorderFactory
								.createEmptyBorder(),
								Res.get("BackgroundGallery.popup.chooser.label"), //$NON-NLS-1$
								TitledBorder.LEADING, TitledBorder.TOP, UIManager
										.getFont("TitledBorder.font"), //$NON-NLS-1$
								popupTitleTextColor), scrollPane.getBorder()));

		JPanel chooserPanel = new JPanel(new BorderLayout());
		chooserPanel.setOpaque(false);
		chooserPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

		chooserPanel.add(scrollPane, BorderLayout.CENTER);

		imageList = new BackgroundList(null, false, false, false);
		imageList.setOpaque(false);
		imageList.setLayoutOrientation(JList.VERTICAL);
		// With a prototype value, JList sizes every cell from one rendered cell instead of
		// measuring each image.
		imageList.setPrototypeCellValue(imageList.getCellRenderer()
				.getListCellRendererComponent(imageList, null, 0, false, false));
		imageList.setFilter(imageFileFilter);
		imageList.setNoBackgroundMessage(Res.get("BackgroundGallery.popup.msg.nobackgrounds")); //$NON-NLS-1$

		// Put it in a scroll bar.
		JScrollPane imageListScrollPane = new JScrollPane(imageList);
		imageListScrollPane.setOpaque(false);
		imageListScrollPane.getViewport().setOpaque(false);
		imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory
						.createEmptyBorder(),
						Res.get("EmbellishmentGallery.popup.preview.label"), //$NON-NLS-1$
						TitledBorder.LEADING, TitledBorder.TOP, UIManager
								.getFont("TitledBorder.font"), //$NON-NLS-1$
						popupTitleTextColor), imageListScrollPane.getBorder()));
		imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 0, 0, 0),
				imageListScrollPane.getBorder()));

		// The cast requires BackgroundList's renderer to be a DefaultListCellRenderer. Width is
		// one cell plus the scroll bar width plus 20, so a vertical scroll bar does not cover the
		// cells. Height is one cell, and BorderLayout.EAST stretches it to the panel height.
		Dimension size = ((DefaultListCellRenderer) imageList.getCellRenderer())
				.getPreferredSize();
		imageListScrollPane.setPreferredSize(new Dimension(size.width
				+ UIManager.getInt("ScrollBar.width") + 20, size.height)); //$NON-NLS-1$

		chooserPanel.add(imageListScrollPane, BorderLayout.EAST);

		popupPanel.add(chooserPanel, BorderLayout.CENTER);
	}

	/**
	 * Sets the Category title above the {@link JList} of images.
	 * 
	 * @param newTitle
	 *            - The new title to display
	 */
	public void setTitle(String newTitle) {
		title = newTitle;
		// The label shows the formatted text, not the raw title. getTitle therefore returns that
		// formatted text, and passing it back to setTitle would format it twice.
		selectionLabel.setText(Utility.formatRes("BackgroundGallery.category", //$NON-NLS-1$
				title));
	}

	/**
	 * Returns the Category title above the {@link JList} of images.
	 */
	public String getTitle() {
		return selectionLabel.getText();
	}

	/**
	 * A convenience method called everytime the popup is made visible,
	 * synchronizing the selected directory in the {@link JTree} with the one
	 * stored in the preferences.
	 */
	@Override
	protected void popupVisibleAction() {
		File file = new File(Prefs.getInstance().backgroundsDir);
		setSelectedCategory(file);
	}

	/**
	 * {@link FileFilter} subclass which returns true only for directories.
	 */
	public class DirectoriesOnlyFilter implements FileFilter {
		/**
		 * Check if {@link File} provided is a directory or not.
		 * 
		 * @param pathname
		 *            The file object to check
		 * @return {@code true} if a directory, {@code false} if not.
		 */
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}

	/**
	 * {@link ProjectListener} which handles project actions performed in the
	 * SR Designer app.
	 */
	private class BackgroundProjectListener implements ProjectListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.gallarel.event.ProjectListener#projectAction(com.gallarel.event
		 * .ProjectEvent)
		 */
		public void projectAction(ProjectEvent e) {

			switch (e.getEvent()) {
			case OPENED: {
				backgroundList.handleImageDirChange(Prefs.getInstance().backgroundsDir);
				break;
			}
			case CLOSED: {
				backgroundList.clearList();
				setTitle(""); //$NON-NLS-1$
				break;
			}
			case NEW: {
				backgroundList.handleImageDirChange(Prefs.getInstance().backgroundsDir);
				break;
			}
			case BACKGROUND_CHANGED: {
				String path = e.getPath();
				// A null path is ignored, and so is an unchanged one, which avoids rewriting the
				// preference and reloading the same directory.
				if (path != null
						&& (path.contentEquals(Prefs.getInstance().backgroundsDir) == false)) {
					Prefs.getInstance().backgroundsDir = path;
					Prefs.getInstance().setProperty("backgroundsDir", path); //$NON-NLS-1$
					backgroundList.handleImageDirChange(path);
				}
				break;
			}
			default:
			}
		}

	}

	/**
	 * {@link AbstractAction} object which handles category changes in the
	 * {@link JTree} and applies said change to the preferences and the
	 * gallery.
	 */
	private class CategoryChangedAction extends AbstractAction {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(ActionEvent e) {
			// The filter is reapplied on every category change before the new directory loads.
			backgroundList.setFilter(imageFileFilter);
			File currentDirectory = getSelectedCategory();
			if (currentDirectory != null) {
				final String path = currentDirectory.getAbsolutePath();
				Prefs.getInstance().backgroundsDir = path;
				Prefs.getInstance().setProperty("backgroundsDir", path); //$NON-NLS-1$
				backgroundList.handleImageDirChange(path);

				// This stores the chosen directory under the top-level category it falls in. With
				// root "C/B" and path "/app/C/B/Nature/Trees", the text after "C/B/" is
				// "Nature/Trees". The part before the next separator, "Nature", gives the key
				// "background_Nature".
				String folder = backgroundRoot.getPath();
				int i = path.indexOf(folder);
				if (i >= 0) {
					folder = path.substring(i + folder.length() + 1);
					i = folder.indexOf(File.separator);
					if (i >= 0) {
						folder = folder.substring(0, i);
					}
					Prefs.getInstance().setProperty("background_" + folder, //$NON-NLS-1$
							currentDirectory.getPath());
				}
			}
		}
	}
	
	private class BackgroundNode extends DefaultMutableTreeNode
	{
		private String mName;
		
		public BackgroundNode(String name, Object userObject)
		{
			super(userObject);
			this.mName = name;
			// With the feature enabled, the QuickMix directory is displayed as "Purchased".
			// getChildByName and contains compare against this display name, not the directory
			// name.
			if(FeatureMap.getInstance().get("ShowPurchasedNameSubstitution") && name.contentEquals(Res.get("Dir_QuickMix")))
				this.mName = "Purchased";
		}

		public String toString()
		{
			return mName;
		}

		public BackgroundNode getChildByName(String childName)
		{
			BackgroundNode child = null;
			
			// DefaultMutableTreeNode leaves children null until a child is added, so the count
			// check keeps the iterator off a null list.
			if (getChildCount() > 0)
			{
				for (Iterator<?> kids = children.iterator(); kids.hasNext();)
				{
					BackgroundNode kid = (BackgroundNode)kids.next();
					String name = kid.toString();
					// Names compare case-insensitively, which matches how addNodeChildren merges
					// directories.
					if (name.compareToIgnoreCase(childName) == 0)
					{
						child = kid;
						break;
					}
				}

			}
			return child;
		}
				
		public boolean contains(File folder)
		{
			boolean bFound = false;
			if (getChildCount() > 0)
			{
				for (Iterator<?> kids = children.iterator(); kids.hasNext();)
				{
					BackgroundNode kid = (BackgroundNode)kids.next();
					String name = kid.toString();
					if (name.compareToIgnoreCase(folder.getName()) == 0)
					{
						bFound = true;
						break;
					}
				}

			}
			return bFound;
		}
	}
}
