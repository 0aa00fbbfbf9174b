/*
 * Modal dialog that lists a project's enabled categories and pages as a tree and lets the user
 * pick one page, reporting that page's "id" property. Callers fill it with buildTree, may
 * preselect with setSelectedID, then show it with centerScreen, which blocks until the dialog is
 * hidden. After that, hasSuccess says whether a page was chosen and getSelectedId returns it.
 * Category nodes hold only a name, and page leaves hold their ProjectComponent. Picking a category
 * resolves to the first page beneath it. The fields selectedPageId and success are shared by the
 * tree listeners, the buttons, Escape, window closing and the getters.
 */
package com.gallarel.book;

import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ContentsDialog extends JDialog
{
	/**
	 * Returned by getPreferredSize; the window's own size is set separately in jbInit to 296 by
	 * 348.
	 */
	private Dimension 	size = new Dimension(300, 300);
	private JTree contentsTree = new JTree();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	
	/**
	 * Model root cached by buildTree; buildSubTree and setSelectedNode fall back to it when given
	 * a null node, so buildTree has to run before them.
	 */
	private DefaultMutableTreeNode root;	
	/**
	 * Set by selecting a page and also directly by setSelectedID, even when no node carries that
	 * id.
	 */
	private String selectedPageId;
	private boolean success = false;
		
	public ContentsDialog(Frame frame)
	{
		super(frame);
		try {
			// A failure while building the UI is passed to ErrorHandler instead of thrown, so the
			// constructor always returns, possibly with a partly built dialog.
			jbInit();
		} catch(Exception ex) {
			ErrorHandler.handleError(ex);
		}
	}
	
	public void buildTree(Project project)
	{		
		// remove all nodes from root
		root = (DefaultMutableTreeNode)contentsTree.getModel().getRoot();
		root.removeAllChildren();		
		// Categories with no enabled page anywhere below them are dropped, so every category left
		// in the tree has at least one child.
		buildSubTree(project, null);		
		((DefaultTreeModel)contentsTree.getModel()).nodeStructureChanged(root);
		// A new renderer is installed on each build; it chooses icons by leaf status alone.
		contentsTree.setCellRenderer(new BookCellRenderer());
	}
		
	public Dimension getPreferredSize() 
	{
		return size;
	}

	private void jbInit() throws Exception 
	{
		JPanel btnPanel = new JPanel();
		JPanel treePanel = new JPanel();
		BorderLayout borderLayout_tree = new BorderLayout();
		BorderLayout borderLayout_this = new BorderLayout();
		
		contentsTree.setEnabled(true);
		// With the root hidden and root handles shown, the top-level categories appear as
		// expandable roots.
		contentsTree.setRootVisible(false);
		contentsTree.setShowsRootHandles(true);
		contentsTree.setSize(200, 300);
		contentsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);		
		contentsTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e)
			//// we enable ok button only for page selection
			{
				// Null when the selection is cleared, for example by clearSelection in
				// setSelectedID, which then disables OK.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)contentsTree.getLastSelectedPathComponent();
				if(node == null)
				{
					//Nothing is selected.			
				}
				else
				{
					// if selected node has children, find the first page node
					while (node.getAllowsChildren()) {
						// A category never runs out of children here, because buildSubTree removed
						// empty ones; selecting category A whose first child is category B with
						// first page p1 yields p1's id while A stays highlighted.
						node = (DefaultMutableTreeNode)node.getFirstChild();				
					}					
				}
				
				if((node == null) || node.getAllowsChildren())
				{
					okButton.setEnabled(false);
				}
				else
				{					
					//A leaf node is selected.					
					ProjectComponent nodeInfo = (ProjectComponent)node.getUserObject();
					// A selection alone already records the id and sets success. Cancel, Escape and
					// closing the window are what reset success to false.
					selectedPageId = nodeInfo.getPropertyValue("id");
					success = true;
					okButton.setEnabled(true);
				}				
			}	    	
		});
		
		contentsTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				JTree t = (JTree)e.getSource();
				// -1 means the press was not on any row, and such double clicks are ignored.
				int row = t.getRowForLocation(e.getX(), e.getY());		
				if(e.getClickCount() == 2) {
					if(row != -1) {
						TreePath path = t.getPathForRow(row);
						DefaultMutableTreeNode node;
						node = (DefaultMutableTreeNode)path.getLastPathComponent();
						// if selected node has children, find the first page node
						while (node.getAllowsChildren()) {
							node = (DefaultMutableTreeNode)node.getFirstChild();				
						}	
						if(!node.getAllowsChildren()) {
							ProjectComponent nodeInfo = (ProjectComponent)node.getUserObject();
							selectedPageId = nodeInfo.getPropertyValue("id");
							success = true;
							// Hiding the modal dialog ends the blocking call in centerScreen and
							// returns to its caller with success already true.
							setVisible(false);
							return;
						}	
					}
				}
			}
		});
		setSize(new Dimension(296, 348));
		getContentPane().setLayout(borderLayout_this);
		// Modal, so showing the dialog blocks the calling thread until it is hidden.
		setModal(true);
		setTitle(Res.get("ContentsTitle"));
		
		AbstractAction act = new AbstractAction() { 
			@Override
			public void actionPerformed(ActionEvent e) { 
				cancelButton_actionPerformed(e);
			} 
		};
		// Escape is bound for any focused component inside the dialog and routes to the same
		// handler as Cancel.
		getRootPane().getActionMap().put("close", act);
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,  0), "close"); 
		// Closing the window hides the dialog as Cancel does, and reports no choice either.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				success = false;
			}
		});
			
		okButton.setText(Res.get("OK"));
		// Stays disabled until the selection listener resolves a page.
		okButton.setEnabled(false);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		cancelButton.setText(Res.get("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});

		JScrollPane treeScroller = new JScrollPane();
		int scrollInc = contentsTree.getRowHeight(); // Set scroll wheel increment to line height
		if (scrollInc <= 0)						// But for some reason row height might be zero
			scrollInc = 20;						// In which case set some reasonable increment
		treeScroller.getVerticalScrollBar().setUnitIncrement(scrollInc);
		treeScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		treeScroller.getViewport().add(treePanel);
		treePanel.setLayout(borderLayout_tree);
		treeScroller.setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5,5,5,5), BorderFactory.createRaisedBevelBorder()));
		btnPanel.add(cancelButton, null);
		btnPanel.add(okButton, null);
		treePanel.add(contentsTree, BorderLayout.CENTER);
		this.getContentPane().add(treeScroller, BorderLayout.CENTER);
		this.getContentPane().add(btnPanel, BorderLayout.SOUTH);
	}

	/**
	 * Reading the id also clears success, so call hasSuccess before this; calling hasSuccess
	 * afterwards returns false.
	 */
	public String getSelectedId()
	{
		success = false;
		return selectedPageId;
	}
	
	/**
	 * Collapses every expanded path, opens the root and first category, then selects the page
	 * whose id matches. The id is stored first, so it is returned unchanged if no node matches and
	 * the user makes no other choice.
	 */
	public void setSelectedID(String id)
	{
		selectedPageId = id;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)contentsTree.getModel().getRoot();
		Enumeration<TreePath> treeEnum = contentsTree.getExpandedDescendants(new TreePath(root));

		if(treeEnum != null)
		{
			while(treeEnum.hasMoreElements()) {
				TreePath path = treeEnum.nextElement();
				contentsTree.collapsePath(path);
			}
		}
		// Clearing fires the selection listener with no node, which disables OK until a matching
		// page is selected below.
		contentsTree.clearSelection();
		// expand the root temporarily because it is invisible to expand the chapters
		contentsTree.setRootVisible(true);
		// With the root shown, row 0 is the root and row 1 its first child, so these two calls
		// open the root and the first top-level category.
		contentsTree.expandRow(0);
		contentsTree.expandRow(1);
		contentsTree.setRootVisible(false);
		// A null id leaves nothing selected and OK disabled.
		if(id != null)
			setSelectedNode(root, id);		
	}

	/**
	 * Depth-first search of the page leaves. The break only ends the loop at the current level, so
	 * if the id occurs in more than one category, a match found in a later category replaces an
	 * earlier one.
	 */
	private void setSelectedNode(DefaultMutableTreeNode node, String id) {
		if(node == null) node = root;
		Enumeration<?> nodeEnum = node.children();
		while(nodeEnum.hasMoreElements()) {
			DefaultMutableTreeNode item = (DefaultMutableTreeNode)nodeEnum.nextElement();
			if(item.getAllowsChildren()) {
				setSelectedNode(item, id);
			} else {
				ProjectComponent pc = (ProjectComponent)item.getUserObject();
				if (pc == null) continue;
				String pageID = pc.getPropertyValue("id");
				if(pageID != null && pageID.equals(id)) {					
					TreePath treePath = new TreePath(item.getPath());
					// Selecting fires the selection listener, which records the id, sets success
					// and enables OK.
					contentsTree.setSelectionPath(treePath);
					contentsTree.scrollPathToVisible(treePath);
					break;
				}
			}
		}
	}
	
	/**
	 * Centres on the full screen using the current bounds; a 296 by 348 dialog on a 1920 by 1080
	 * screen is placed at 812, 366. Because the dialog is modal, the call returns only after it is
	 * hidden.
	 */
	public void centerScreen()
	{
		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();

		setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

		super.setVisible(true);
	}
	
	public boolean hasSuccess() { return success; }	

	/**
	 * Appends enabled categories and pages of pComp under node and returns whether any page ended
	 * up there. Disabled components and components of other types are skipped. A category node is
	 * added before its recursion and removed again if it holds no page, so a chapter containing
	 * only a disabled page leaves no trace and yields false.
	 */
	private boolean buildSubTree(ProjectComponent pComp, DefaultMutableTreeNode node)
	{		
		boolean hasPage = false;
		if(node == null) node = root;	
		List<ProjectComponent> list = pComp.getSubComponents();		
		Iterator<ProjectComponent> i = list.iterator();
		while (i.hasNext()) {			
			ProjectComponent subComp = i.next();
			if (subComp.isEnabled()) {
				if (subComp instanceof Category) {
					// The user object is only the name string, which is why ProjectComponent casts
					// are done only on leaf nodes.
					DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subComp.getName());
					subNode.setAllowsChildren(true);
					node.add(subNode);
					boolean hasSubPage = buildSubTree(subComp, subNode);	
					hasPage |= hasSubPage;					
					if(!hasSubPage) node.remove(subNode);
				} else if(subComp instanceof Page) {
					hasPage = true;
					DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subComp.getName());
					subNode.setAllowsChildren(false);
					subNode.setUserObject(subComp);
					node.add(subNode);
				}
			}
		}
		return hasPage;
	}

	void okButton_actionPerformed(ActionEvent e)
	{
		// Keeps the selectedPageId recorded by the last selection.
		success = true;
		setVisible(false);
	}
	
	void cancelButton_actionPerformed(ActionEvent e)
	{
		success = false;
		setVisible(false);
	}
	
	/**
	 * Shows the page icon for leaves and the section icon otherwise; since empty categories were
	 * pruned, categories always render as sections.
	 */
	private class BookCellRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * Both icons are loaded once per renderer, and buildTree creates a new renderer each time.
		 */
		ImageIcon pageIcon = new javax.swing.ImageIcon(getClass().getResource("/images/page.png"));
		ImageIcon sectionIcon = new javax.swing.ImageIcon(getClass().getResource("/images/section.png"));
		
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if(leaf) {
				setIcon(pageIcon);
			} else {
				setIcon(sectionIcon);
			}
			return this;
		}
	}

}
