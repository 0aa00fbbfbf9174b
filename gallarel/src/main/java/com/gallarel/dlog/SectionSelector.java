/*
 * Modal dialog that shows a project's categories as a tree and lets the user pick one. Each
 * constructor lays out the dialog, then calls buildSubTree to add a node for every Category found
 * recursively under the project, then notifies the model. Non-category components are skipped
 * along with everything beneath them. OK is enabled only while a node is selected; it sets success
 * and hides the dialog, and getSelectedComponent returns the chosen node's component. The renderer
 * greys a node's icon when its component, or any component above it, is disabled, using
 * parentsEnabled.
 */
package com.gallarel.dlog;

import com.gallarel.model.Category;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SectionSelector
    extends JDialog
{
  /**
   * The no-argument JTree starts with a default sample model. jbInit reuses that model's root and
   * clears its children.
   */
  private JTree projectTree = new JTree();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  /**
   * Set true only by OK. Cancel hides the dialog without touching it.
   */
  public boolean success = false;
  /**
   * Hidden root of the tree. buildSubTree attaches top-level categories here when given a null
   * node.
   */
  private DefaultMutableTreeNode root;

  /**
   * Parented on a dialog. The Frame constructor below does the same steps.
   */
  public SectionSelector(Dialog parent, Project project)
  {
    super(parent);
    try {
      this.jbInit();
      // Build the section tree recursively.
      buildSubTree(project, null);
      // Refresh the tree after building it.
      ( (DefaultTreeModel) projectTree.getModel()).
          nodeStructureChanged(root);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public SectionSelector(Frame parent, Project project)
  {
    super(parent);
    try {
      this.jbInit();
      buildSubTree(project, null);
      ( (DefaultTreeModel) projectTree.getModel()).
          nodeStructureChanged(root);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit()
      throws Exception
  {
    this.setModal(true);
    this.setTitle(Res.get("ProjectSecTitle"));
    this.setSize(new Dimension(340, 406));

    this.getContentPane().setLayout(new BorderLayout());

    final EmptyBorder border = new EmptyBorder(10, 10, 6, 10);

    this.addWindowListener(new WindowAdapter()
    {
      // On first open, scrolls the current selection into view.
      public void windowOpened(WindowEvent e)
      {
        TreePath tPath = projectTree.getSelectionPath();
        projectTree.scrollPathToVisible(tPath);
      }
    });

    JLabel pageLinkLabel = new JLabel(Res.get("SecLabelTitle"));
    pageLinkLabel.setBorder(border);

    // page selector tree
    projectTree.setCellRenderer(new MyTreeCellRenderer());
    projectTree.setEditable(false);
    // Hiding the root shows top-level categories as roots, and root handles let them be expanded.
    projectTree.setRootVisible(false);
    projectTree.setShowsRootHandles(true);
    projectTree.getSelectionModel().setSelectionMode(TreeSelectionModel.
        SINGLE_TREE_SELECTION);
    // Each selection change re-evaluates whether OK is enabled.
    projectTree.addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        setButtonState();
      }
    });

    root = (DefaultMutableTreeNode) projectTree.getModel().
        getRoot();
    // Removes the sample nodes of the default model so only project categories remain.
    root.removeAllChildren();

    JScrollPane pageLinkScrollPane = new JScrollPane();
    pageLinkScrollPane.setHorizontalScrollBarPolicy(JScrollPane.
        HORIZONTAL_SCROLLBAR_NEVER);
    pageLinkScrollPane.setBorder(new CompoundBorder(border,
        pageLinkScrollPane.getBorder()));
    pageLinkScrollPane.getViewport().add(projectTree);
    pageLinkScrollPane.setOpaque(false);

    // buttons
    this.cancelButton.setText(Res.get("Cancel"));
    this.cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });

    // OK starts disabled, because nothing is selected yet.
    okButton.setEnabled(false);
    okButton.setText(Res.get("OK"));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        success = true;
        setVisible(false);
      }
    });

    new SetDialogDefault(this, okButton);

    // button panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());

    // OK sits in column 1. Cancel is in column 0 with weight 1 and a 130-pixel left inset, so the
    // extra width goes to its cell and both buttons sit to the right.
    buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(6, 10, 10, 10), 6, 0));

    buttonPanel.add(cancelButton, new GridBagConstraints(0, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(6, 130, 10, 0), 6, 0));

    this.getContentPane().add(pageLinkLabel, BorderLayout.NORTH);
    this.getContentPane().add(pageLinkScrollPane, BorderLayout.CENTER);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Returns null when nothing is selected. Otherwise it returns the node's user object, which
   * buildSubTree always sets to a Category.
   */
  public ProjectComponent getSelectedComponent()
  {
    ProjectComponent component = null;
    TreePath tPath = projectTree.getSelectionPath();
    if (tPath != null) {
      // Dig a little to get the underlying component out.
      DefaultMutableTreeNode n =
          (DefaultMutableTreeNode) tPath.getLastPathComponent();
      component = (ProjectComponent) n.getUserObject();
    }
    return component;
  }

  /**
   * OK is enabled exactly when a tree path is selected.
   */
  private void setButtonState()
  {
    boolean enable = false;
    TreePath tPath = projectTree.getSelectionPath();
    if (tPath != null) {
      enable = true;
    }
    okButton.setEnabled(enable);
  }

  /**
   * Depth-first recursion over getSubComponents. For example, a project holding category A, which
   * contains category B and a page P, gives root -> A -> B, and P is left out. Every node added
   * allows children, so the renderer always takes its category-icon branch for these nodes.
   */
  public void buildSubTree(ProjectComponent pComp, DefaultMutableTreeNode node)
  {

    if (node == null) {
      node = root;
    }

    List list = pComp.getSubComponents();
    Iterator i = list.iterator();
    while (i.hasNext()) {
      ProjectComponent subComp = (ProjectComponent) i.next();
      if (subComp instanceof Category) {
        // The name is replaced at once by the component itself. The label shown is therefore the
        // component's toString, through the default renderer.
        DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subComp.
            getName());
        subNode.setAllowsChildren(true);
        subNode.setUserObject(subComp);
        node.add(subNode);
        buildSubTree(subComp, subNode);
      }
    }
  }

  /**
   * Climbs through the parent chain to check that each parent component's
   * enabled property is true.
   */
  private boolean parentsEnabled(DefaultMutableTreeNode node)
  {
    // Recursion stops at the first disabled ancestor or at the root. A parent whose user object is
    // not a ProjectComponent, such as the root, counts as enabled.
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
    boolean enabled = true;
    if (parent != null) {
      Object object = parent.getUserObject();
      if (object instanceof ProjectComponent) {
        enabled = ( (ProjectComponent) object).isEnabled();
      }
      if (enabled) {
        enabled = parentsEnabled(parent);
      }
    }
    return enabled;
  }

  public class MyTreeCellRenderer
      extends DefaultTreeCellRenderer
  {
    /**
     * Icons are loaded from the classpath once per renderer. The greyed versions are derived from
     * them.
     */
    ImageIcon pageIcon = new ImageIcon(getClass().
        getResource("/images/page.png"));
    ImageIcon pageOffIcon = new ImageIcon(GrayFilter.createDisabledImage(
        pageIcon.getImage()));
    ImageIcon categoryIcon = new ImageIcon(getClass().
        getResource("/images/section.png"));
    ImageIcon disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(
        categoryIcon.getImage()));

    public Component getTreeCellRendererComponent(JTree tree,
        Object value, boolean sel,
        boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                                         hasFocus);

      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      ProjectComponent pc = null;
      Object object = node.getUserObject();
      // A String user object has no component behind it, so the label is drawn disabled.
      if (object instanceof String) {
        this.setEnabled(false);
      }
      else {
        pc = (ProjectComponent) object;
      }

      // Page icons apply only to leaves that cannot have children. Every other node gets a
      // category icon.
      if (leaf && !node.getAllowsChildren()) {
        if (pc != null && pc.isEnabled()) {
          if (parentsEnabled(node)) {
            setIcon(pageIcon);
          }
          else {
            setIcon(pageOffIcon);
          }
        }
        else {
          setIcon(pageOffIcon);
        }
      }
      else {
        // Colored only if this component and every ancestor component are enabled. Otherwise the
        // greyed category icon is used.
        if (pc != null && pc.isEnabled() && parentsEnabled(node)) {
          setIcon(categoryIcon);
        }
        else {
          setIcon(disabledIcon);
        }
      }

      return this;
    }

    /**
     * The disabled label for String nodes uses the greyed category icon.
     */
    public Icon getDisabledIcon()
    {
      return disabledIcon;
    }
  }
}
