/*
 * Builds a gallery of embellishment images: the main area shows a category label above a thumbnail
 * list, and a popup pairs a tree of category folders with a preview list. The tree comes from a
 * recursive scan of the embellishments directory, in which same-named folders at the same depth
 * are merged into one node whose user object lists every matching folder. Selecting a tree node
 * refreshes the preview list, while CategoryChangedAction (kept as openAction) stores the selected
 * folder in Prefs and reloads the main list. A project listener reloads or clears the main list as
 * projects change, and popupVisibleAction reselects the stored directory in the tree.
 */
package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.util.FileUtils;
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
import javax.swing.DefaultListCellRenderer;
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
 * An embellishment gallery panel 
 */
public class EmbellishmentGallery extends GalleryPanel {
  protected EmbellishmentList embellishmentList;
  protected EmbellishmentList imageList;
  protected JLabel selectionLabel;
  protected JTree eTree;
  protected File embellishmentsRoot;
  protected DirectoriesOnlyFilter directoriesOnlyFilter;
  protected SupportedImagesFilenameFilter supportedImagesFilenameFilter;
  protected UsableFileFilter imageFileFilter;

  @InjectedResource(key="PhotoPanel.selectionColor")
  protected Color selectionColor;

  public EmbellishmentGallery(MainDialog pApp) {
    super(pApp, Res.get("EmbellishmentGallery.title"), true, 
          Res.get("EmbellishmentGallery.popup.title"),
          new Dimension(668, 500), 
          Res.get("EmbellishmentGallery.popup.tooltip"));
    // setTitle dereferences selectionLabel, which createContentsHeader creates during
    // initComponents, so that method must already have run by this point.
    setTitle("");
  }
  
  @Override
  protected void initComponents() {
    super.initComponents();
    
    // createContentsHeader also sets embellishmentsRoot and both directory filters, so it has to
    // run before createPopupContents builds the tree from them.
    contents.add(createContentsHeader(), BorderLayout.NORTH);
    
    String imgTypes = "jpeg,jpg,gif,png,svg,svgz";
    // One filter instance is shared by the main list, the preview list and CategoryChangedAction,
    // which reapplies it before each reload.
    imageFileFilter = new UsableFileFilter(Utility.toArray(imgTypes));
    
    embellishmentList = new EmbellishmentList(this);
    embellishmentList.setFilter(imageFileFilter);
    embellishmentList.setOpaque(false);

    contents.add(createListPane(embellishmentList), BorderLayout.CENTER);
    
    createPopupContents(imageFileFilter);
    ((AppFrame)app).addProjectListener(new EmbellishmentProjectListener());
    
    // The action set here is what stores the chosen category and reloads the main list.
    openAction = new CategoryChangedAction();
  }

  protected JComponent createListPane(JList list) {
    list.setCellRenderer(new EmbellishmentListCellRenderer());
    ((EmbellishmentList)list).setCellDimension(new Dimension(128, 128));
    ArrowScrollPane scroll = new ArrowScrollPane(list, SwingConstants.VERTICAL);
    scroll.setOpaque(false);
    return scroll;
  }

  protected JComponent createContentsHeader() {
    // The root is the EmbellishmentsDir folder inside ComponentsDir, so its getName() equals the
    // EmbellishmentsDir resource, which setSelectedCategory depends on.
    embellishmentsRoot = new File(Res.get("ComponentsDir") + File.separator + Res.get("EmbellishmentsDir"));
    
    directoriesOnlyFilter = new DirectoriesOnlyFilter();
    supportedImagesFilenameFilter = new SupportedImagesFilenameFilter();
    
    selectionLabel = new JLabel(Res.get("EmbellishmentGallery.category"));
    selectionLabel.setIconTextGap(0);
    selectionLabel.setFont(
        selectionLabel.getFont().deriveFont(Font.BOLD));
    selectionLabel.setForeground(selectionColor);
    
    JPanel topPanel = 
      new JPanel(new BorderLayout());
    topPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));
    topPanel.setOpaque(false);
    topPanel.add(selectionLabel, BorderLayout.NORTH);
    
    return topPanel;
  }
  
  protected void createPopupContents(UsableFileFilter imageFileFilter) {
    // The tree is scanned once, here; folders added on disk later do not appear until a new
    // gallery is built.
    eTree = new JTree(new DefaultTreeModel(getEmbellishmentsRoot()));
    eTree.setShowsRootHandles(true);
    eTree.setRootVisible(false);
    eTree.getSelectionModel().setSelectionMode(
        TreeSelectionModel.SINGLE_TREE_SELECTION);
    eTree.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        // This is null when the selection is cleared, and then the preview list is emptied.
        File currentDirectory = getSelectedCategory();
        
        if (currentDirectory != null)
          imageList.handleImageDirChange(currentDirectory.getAbsolutePath());
        else
          imageList.clearList();
      }
    });
    ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
    ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
    ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);
    
    JScrollPane scrollPane = new JScrollPane(eTree);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res.get("EmbellishmentGallery.popup.chooser.label"),
            TitledBorder.LEADING, TitledBorder.TOP, UIManager.getFont("TitledBorder.font"), popupTitleTextColor),
        scrollPane.getBorder()));
    
    JPanel chooserPanel = new JPanel(new BorderLayout());
    chooserPanel.setOpaque(false);
    chooserPanel.setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
    chooserPanel.add(scrollPane, BorderLayout.CENTER);
    
    imageList = new EmbellishmentList(null, false, false, false);
    imageList.setOpaque(false);
    imageList.setLayoutOrientation(JList.VERTICAL);
    // The prototype is the renderer component for a null value, so the list sizes every cell from
    // that one component instead of measuring each entry.
    imageList.setPrototypeCellValue(
        imageList.getCellRenderer().getListCellRendererComponent(
            imageList, null, 0, false, false));
    imageList.setFilter(imageFileFilter);
    imageList.setNoEmbellishmentsMessage(Res.get("EmbellishmentGallery.popup.msg.noembellishments"));

    
    JScrollPane imageListScrollPane = new JScrollPane(imageList);
    imageListScrollPane.setOpaque(false);
    imageListScrollPane.getViewport().setOpaque(false);
    imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), 
            Res.get("EmbellishmentGallery.popup.preview.label"),
            TitledBorder.LEADING, TitledBorder.TOP, UIManager.getFont("TitledBorder.font"),
            popupTitleTextColor),
        imageListScrollPane.getBorder()));
    imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,0,0), 
        imageListScrollPane.getBorder()));
    
    Dimension size = ((DefaultListCellRenderer)imageList.getCellRenderer()).getPreferredSize();
    // The preview pane is one cell wide plus a scroll bar plus 20 pixels; for example, a 128-pixel
    // cell and a 17-pixel scroll bar give 165.
    imageListScrollPane.setPreferredSize(new Dimension(size.width + UIManager.getInt("ScrollBar.width") + 20, size.height));
    
    chooserPanel.add(imageListScrollPane, BorderLayout.EAST);
    
    popupPanel.add(chooserPanel, BorderLayout.CENTER);
  }

  /**
   * @return The file representing the currently selected embellishment category, 
   *         or null if none is selected
   */
  protected File getSelectedCategory() {
    File catFile = null;
    
    
    TreePath currentDirectoryPath = eTree.getSelectionPath();
    if (currentDirectoryPath != null) {
      // The hidden root and every node below it are EmbellishmentsNodes, so the cast holds for any
      // selected path.
      EmbellishmentsNode treeNode = (EmbellishmentsNode)currentDirectoryPath.getLastPathComponent();
      @SuppressWarnings("unchecked") List<File> list = (List<File>)treeNode.getUserObject();
      // A merged node may list several folders, but only the first one found during the scan is
      // used as the category.
      catFile = list.get(0); // the first file is the current category
    }
    
    return catFile;
  }
  
  /**
   * Set the selected category to <tt>category</tt>. 
   * @param category The category to select
   */
  protected void setSelectedCategory(File category) {
    String filePath = category.getAbsolutePath();
    // Splitting on either slash or backslash works for both path styles. For example, with
    // EmbellishmentsDir set to Emb, /a/Emb/Flowers/Red collects Red, Flowers and Emb, and the
    // reverse gives Emb, Flowers, Red.
    String[] pathArray = filePath.split("\\\\|/");
    ArrayList<String> pathList = new ArrayList<String>();
    
    // Start with the last node and work backwards until we hit the
    // EmbellishmentsDir
    for (int i = pathArray.length-1; i >= 0; i--) {
      pathList.add(pathArray[i]);
      // The match is case-sensitive. If no segment matches, every segment is kept, including the
      // empty one before a leading slash.
      if (pathArray[i].contentEquals(Res.get("EmbellishmentsDir")))
        break;
    }
    
    // now put the contents of the array in the right order...
    Collections.reverse(pathList);
    
    // The name list starts with the root's name, matching the tree from its hidden root downward.
    TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));
    
    // If no path matches, the current selection is left unchanged.
    if (path != null)
      eTree.setSelectionPath(path);
  }
  
  
  protected TreeNode getEmbellishmentsRoot() {
    
    List<File> nodePaths = new ArrayList<File>();
    // The root's user object holds only embellishmentsRoot, because no other folder is ever merged
    // into it.
    nodePaths.add(embellishmentsRoot);
    
    EmbellishmentsNode root = 
      new EmbellishmentsNode(embellishmentsRoot.getName(), nodePaths);
    addNodeChildren(root, embellishmentsRoot);

    return root;
  }
  
  /**
   * Add a child node to <tt>pNode</tt> for every sub-directory of 
   * <tt>pDir</tt> that contains supported images, recursively.
   * @param pNode The node that will hold the children being added.
   * @param pDir The directory whose subdirectories are being added as children of 
   *          <tt>pNode</tt>.
   */
  @SuppressWarnings("unchecked")
  private void addNodeChildren(EmbellishmentsNode pNode, File pDir) {
    // A null or missing directory leaves the node without children.
    if (pDir != null && pDir.exists()) {
      List<File> dirList = new ArrayList<File>(Arrays.asList(pDir.listFiles(directoriesOnlyFilter)));
      Iterator<File> dirs = dirList.iterator();
      
      while (dirs.hasNext()) {
        File nextDir = dirs.next();
        
        // only add this directory if it has some files in it
        if (nextDir.listFiles(supportedImagesFilenameFilter).length > 0) { // something in the directory
          // Merging happens when a merged parent is scanned again for its second folder:
          // same-named subfolders, compared case-insensitively, join the existing child and its
          // subtree.
          if (pNode.contains(nextDir)) {
            // we've already added this directory once, so just add its path to the
            // list of paths it contains, then add its children too
            EmbellishmentsNode child = pNode.getChildByName(nextDir.getName());
            List<File> nodePaths = (List<File>)child.getUserObject();
            nodePaths.add(nextDir);
            addNodeChildren(child, nextDir);
          }
          else { // pNode doesn't contain a directory with this name, so add it
            List<File> nodePaths = new ArrayList<File>();
            nodePaths.add(nextDir);
            EmbellishmentsNode node = 
              new EmbellishmentsNode(nextDir.getName(), nodePaths);
            // The subtree is built fully before the node is attached to its parent.
            addNodeChildren(node, nextDir);
            pNode.add(node);
          }
        }
      }
    }
  }
  
  public String getTitle() {
    // This returns the formatted label text, not the raw string last passed to setTitle.
    return selectionLabel.getText();
  }

  public void setTitle(String pTitle) {
    this.title = pTitle;
    // The raw title is stored in the inherited field, while the label shows it inserted into the
    // EmbellishmentGallery.category resource.
    selectionLabel.setText(Utility.formatRes("EmbellishmentGallery.category", title));
  }
  
  public class DirectoriesOnlyFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      // Every directory is accepted, whether or not it holds images; the image check is made in
      // addNodeChildren.
      return pathname.isDirectory();
    }
  }
  
  @SuppressWarnings("serial")
  private class EmbellishmentsNode extends DefaultMutableTreeNode {
    private String mName;
    
    public EmbellishmentsNode(String pName, Object pUserObject) {
      super(pUserObject);
      mName = pName;

      //Substitute NAME if appropriate
      if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution") 
          && pName.contentEquals("1-Designer Embellishments"))
        mName = "Purchased";
    }
    
    /**
     * Return the name of this node, which is the same as its
     * folder name. For the EmbellishmentGallery, it is possible
     * for two sub-folders in different locations to appear as 
     * a single node, and this node doesn't do any path processing, 
     * but only deals directly with the file names.
     */
    public String toString() {
      return mName;
    }
    
    /**
     * @return The child of this node with the given name, using a case
     *         insensitive comparison
     */
    public EmbellishmentsNode getChildByName(String pName) {
      EmbellishmentsNode child = null;
      if (getChildCount() > 0) {
        // The loop returns the first child whose display name matches, or null if no child matches
        // or the node has none.
        Iterator<EmbellishmentsNode> kids = children.iterator();
        while (kids.hasNext()) {
          EmbellishmentsNode kid = kids.next();
          String name = kid.toString();
          if (name.compareToIgnoreCase(pName) == 0) {
            child = kid;
            break;
          }
        }
      }
      
      return child;
    }
    
    public boolean contains(File pFolder) {
      boolean bFound = false;
      if (getChildCount() > 0) {
        Iterator<?> kids = children.iterator();
        while (kids.hasNext()) {
          String name = ((EmbellishmentsNode)kids.next()).toString();
          // The comparison ignores case, so folders named Flowers and flowers count as the same
          // child.
          if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
            bFound = true;
            break;
          }
        }
      }
      
      return bFound;
    }
  }

  /**
   * The listener that reacts to project actions.
   */
  private class EmbellishmentProjectListener implements ProjectListener {

    @Override
    public void projectAction(ProjectEvent e) {
      // Event types not listed here leave the gallery unchanged.
      switch (e.getEvent()) {
        case OPENED : 
          // set the location to the latest embellishment directory
          embellishmentList.handleImageDirChange(Prefs.getInstance().embellishmentsDir);
          break;
        case CLOSED : 
          embellishmentList.clearList();
          // Closing a project empties the list and resets the label to the category text with an
          // empty title.
          setTitle("");
          break;
        case NEW : 
          // when there is a new project, also use the latest
          // embellishment directory
          embellishmentList.handleImageDirChange(Prefs.getInstance().embellishmentsDir);
          break;
        case EMBELLISHMENT_ADDED :
          // when an embellishment is added, change the display to use
          // the directory it came from
          String path = e.getPath();
          // The directory changes only when the path is new and contains the EmbellishmentsDir
          // text somewhere as a substring; any other path leaves the list as it is.
          if (path != null && 
              !path.contentEquals(Prefs.getInstance().embellishmentsDir) && 
              path.contains(Res.get("EmbellishmentsDir"))) {
            Prefs.getInstance().embellishmentsDir = path;
            // Both the in-memory field and the stored property are updated, so the same directory
            // is used again on the next OPENED or NEW event.
            Prefs.getInstance().setProperty("embellishmentsDir", Prefs.getInstance().embellishmentsDir);
            embellishmentList.handleImageDirChange(Prefs.getInstance().embellishmentsDir);
          }
          break;
      }
    }
    
  }

  @SuppressWarnings("serial")
  private class CategoryChangedAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
      // The filter is reapplied even when no category is selected, which is then the only effect
      // of the action.
      embellishmentList.setFilter(imageFileFilter);
      File currentDirectory = getSelectedCategory();
      
      if (currentDirectory != null) {
        Prefs.getInstance().embellishmentsDir = currentDirectory.getAbsolutePath();
        Prefs.getInstance().setProperty("embellishmentsDir", Prefs.getInstance().embellishmentsDir);
        embellishmentList.handleImageDirChange(Prefs.getInstance().embellishmentsDir);
      }
    }
    
  }
  
  @Override
  protected void popupVisibleAction() {
    // The directory last stored by the action or the listener is passed through
    // FileUtils.validateImageDir before the tree is pointed at it.
    File file = new File(Prefs.getInstance().embellishmentsDir);
    file = FileUtils.validateImageDir(file);
    // This sets the tree selection, which fires the selection listener above and so also refreshes
    // the preview list.
    setSelectedCategory(file); // set the location to the preferred image directory
  }
}
