/*
 * Declares the operations of the project tree: access to its JTree and root, the selected node or
 * nodes, and lookup of the node for a project component. It also covers adding, building or
 * inserting nodes under a parent, with flags to select, show or expand them, and clearing the
 * tree.
 */
package com.gallarel.framework;

import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.ProjectComponent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public interface ProjTreeInterface {

	public void setSelectNewNodes(boolean bSelectNewNodes);

	public JTree getJTree();

	public void setRoot(DefaultMutableTreeNode root);

	public DefaultMutableTreeNode getRoot();

	public ProjTreeNode getSelectedNode();

	public DefaultMutableTreeNode getTreeNode(ProjectComponent component);

	public ProjTreeNode[] getSelectedNodes();

	public void insertProjectTreeNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode node, boolean bSelect,
			int index);

	public void clear();

	public DefaultMutableTreeNode addNode(Object o, boolean bMakeVisible);

	public DefaultMutableTreeNode addNode(DefaultMutableTreeNode parent, Object o, boolean b, boolean expand);

	public DefaultMutableTreeNode buildNode(DefaultMutableTreeNode parent, Object o, boolean expand);
}
